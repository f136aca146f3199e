package com.lanvino.common.controller.settings;

/**
 * Socket transport types.
 */
public enum ETscfSocketTransportType {
    
    DEFAULT,               ///< means do auto detection
    DATAGRAM_PREFERRED,    ///< means prefer UDP but use TCP if UDP does not work (auto)
    DATAGRAM_ONLY,         ///< means use UDP only
    STREAM_PREFERRED,      ///< means prefer TCP but use UDP if TCP does not work (auto) 
    STREAM_ONLY,           ///< means use TCP only
    ;
    
    /**
     * Matches enum names ignoring case, so "stream_only" gives STREAM_ONLY. Null, or a name that
     * matches no constant, throws IllegalArgumentException rather than returning a fallback.
     */
    public static ETscfSocketTransportType valueOfIgnoreCase( String a_name ) {
        if ( a_name == null ) {
            throw new IllegalArgumentException();
        }
        for ( ETscfSocketTransportType t : values() ) {
            if ( t.name().equalsIgnoreCase( a_name ) ) {
                return t;
            }
        }
        throw new IllegalArgumentException();
    }

}

/*
 * Describes the kinds of setting value and keeps one shared instance of each kind in a static
 * registry keyed by its full type id. Each static factory looks its id up, builds and registers
 * the type on the first call, and returns the cached object afterwards, so repeated calls hand
 * back the same instance. Every type built here is an anonymous subclass whose getInstance
 * constructs the matching SettingValue subclass directly. The composite kinds Array, KeyValuePair
 * and List carry their element types as parameters and accept only simple types. getType finds a
 * type by id only after its factory has run.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class SettingType {
    /**
     * Display name, used in getInstance's error messages.
     */
    private String mName;
    /**
     * Id without parameters; for Enum it already includes the enum class name, so getTypeId
     * returns it unchanged.
     */
    private String mBaseId;
    /**
     * Element types for the composite kinds, null for the rest; getTypeId appends their ids in
     * this order.
     */
    private SettingType[] mTypeParameters;
    /**
     * True for every kind except List, Account and Visibilities; Array, List and KeyValuePair
     * reject element types for which this is false.
     */
    private boolean mIsSimpleSetting;
    /**
     * True for the scalar kinds Boolean through Enum, false for Array, KeyValuePair, List,
     * Container, Account, Visibilities and AccTemplate.
     */
    private boolean mIsPrimitiveType;
    /**
     * SettingValue subclass that the reflective getInstance constructs.
     */
    private Class<? extends SettingValue> mBaseSettingType;
    /**
     * Free-form attachment; the Enum factory stores the enum class here.
     */
    private Object mTag;
    /**
     * Registry of every type built so far, keyed by full id such as "INT" or "ARRAY<STR>"; only
     * the factories in this class add to it.
     */
    private static HashMap<String, SettingType> sTypes = new HashMap<String, SettingType>();

    /**
     * Returns null for an id whose factory has not been called yet, since nothing else fills the
     * registry.
     */
    public static SettingType getType(String aTypeId){
        return sTypes.get(aTypeId);
    }
    
    /**
     * Every factory from here to AccTemplate follows one pattern: look up the id, create and
     * register the type on a miss, and return the cached object.
     */
    public static SettingType Boolean() {
        String typeId = "BOOL";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Boolean", typeId, SettingBoolean.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingBoolean(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType Integer() {
        String typeId = "INT";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Integer", typeId, SettingInteger.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingInteger(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType Long() {
        String typeId = "LONG";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Long", typeId, SettingLong.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingLong(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Float() {
        String typeId = "FLOAT";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Float", typeId, SettingFloat.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingFloat(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType String() {
        String typeId = "STR";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("String", typeId, SettingString.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingString(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType EncryptedString() {
        String typeId = "ESTR";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("EncryptedString", typeId, SettingEncryptedString.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingEncryptedString(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType Xml() {
        String typeId = "XML";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Xml", typeId, SettingXml.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingXml(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType Variant() {
        String typeId = "VAR";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Variant", typeId, SettingVariant.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingVariant(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Each enum class gets its own type, so an enum class named x.Color gives the id
     * "ENUM<x.Color>". The class is attached as tag before the type is registered, so callers
     * reaching it through getType find the tag already set.
     */
    public static SettingType Enum(Class<? extends Enum<?>> anEnumClass) {
        String typeId = "ENUM<" + anEnumClass.getName() + ">";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Enum", typeId, SettingEnum.class, null, true, true) {
                @Override
                public SettingValue getInstance() {
                    return new SettingEnum(this);
                }
            };
            type.setTag(anEnumClass);
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Element types must be simple: Array(String()) gives "ARRAY<STR>", and Array(Array(String()))
     * is allowed because Array is itself simple, giving "ARRAY<ARRAY<STR>>", while
     * Array(List(...)) throws.
     */
    public static SettingType Array(SettingType arrayElementsType) {
        if (!arrayElementsType.isSimpleSetting()) {
            String errMsg = "Array elements must be simple settings.";
            Log.e("SettingType", errMsg);
            throw new RuntimeException(errMsg);
        }
        String typeId = "ARRAY<" + arrayElementsType.getTypeId() + ">";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            // The base id is plain "ARRAY"; getTypeId appends the element type's id in brackets,
            // so it rebuilds exactly the key used for the registry.
            type = new SettingType("Array", "ARRAY", SettingArray.class, new SettingType[] {arrayElementsType}, true, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingArray(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType KeyValuePair(SettingType keyType, SettingType valueType) {
        if (!keyType.isSimpleSetting() || !valueType.isSimpleSetting()) {
            String errMsg = "Key and value types must be simple settings.";
            Log.e("SettingType", errMsg);
            throw new RuntimeException(errMsg);
        }
        // Both ids are joined in order, so KeyValuePair(String(), Integer()) is "KVP<STR,INT>" and
        // swapping the arguments gives a different type.
        String typeId = "KVP<" + keyType.getTypeId() + "," + valueType.getTypeId() + ">";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("KeyValuePair", "KVP", SettingKeyValuePair.class, new SettingType[] {keyType, valueType}, true, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingKeyValuePair(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    public static SettingType List(SettingType listElementsType) {
        if (!listElementsType.isSimpleSetting()) {
            String errMsg = "List elements must be simple settings.";
            Log.e("SettingType", errMsg);
            throw new RuntimeException(errMsg);
        }
        String typeId = "LIST<" + listElementsType.getTypeId() + ">";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            // List is created with the simple flag false, so a List can't itself be an element of
            // an Array, a KeyValuePair or another List.
            type = new SettingType("List", "LIST", SettingList.class, new SettingType[] {listElementsType}, false, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingList(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Container() {
        String typeId = "CONT";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            // Container takes no parameters and is simple, so it may be used as an element of
            // Array, List or KeyValuePair.
            type = new SettingType("Container", "CONT", SettingContainer.class, null, true, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingContainer(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Account() {
        String typeId = "ACC";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Account", typeId, SettingAccount.class, null, false, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingAccount(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Visibilities() {
        String typeId = "VIS";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("Visibilities", typeId, SettingVisibilities.class, null, false, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingVisibilities(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType AccTemplate() {
        String typeId = "AT";
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType("AccTemplate", typeId, SettingAccTemplate.class, null, true, false) {
                @Override
                public SettingValue getInstance() {
                    return new SettingAccTemplate(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    /**
     * Private, so every instance comes from the factories above and is registered under its id.
     */
    private SettingType(String aName, String aBaseId, Class<? extends SettingValue> aBaseSettingType, SettingType[] typeParameters, boolean aIsSimpleSetting, boolean aIsPrimitiveType) {
        mName = aName;
        mBaseId = aBaseId;
        mBaseSettingType = aBaseSettingType;
        mTypeParameters = typeParameters;
        mIsSimpleSetting = aIsSimpleSetting;
        mIsPrimitiveType = aIsPrimitiveType;
        mTag = null;
    }

    public String getBaseId() {
        return mBaseId;
    }

    /**
     * Builds the id recursively from the parameter ids: KVP with parameters STR and ARRAY<INT>
     * gives "KVP<STR,ARRAY<INT>>".
     */
    public String getTypeId() {
        String result;
        if (mTypeParameters == null || mTypeParameters.length == 0) {
            result = mBaseId;
        } else {
            String parStr = "";
            for (int i = 0; i < mTypeParameters.length; i++) {
                // A comma goes before every parameter id except the first, detected by whether
                // anything has been appended yet.
                if (!parStr.equals("")) {
                    parStr += ",";
                }
                parStr += mTypeParameters[i].getTypeId();
            }
            result = mBaseId + "<" + parStr + ">";
        }
        return result;
    }

    public SettingType[] getTypeParameters() {
        return mTypeParameters;
    }

    public boolean isSimpleSetting() {
        return mIsSimpleSetting;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object o) {
        mTag = o;
    }

    /**
     * Finds a public constructor taking a single SettingType and calls it with this type. Each
     * reflective failure is logged and rethrown as a RuntimeException naming the type. The
     * factories' subclasses replace this with direct constructor calls.
     */
    public SettingValue getInstance() {
        SettingValue result;
        try {
            Class<?>[] parTypes = new Class<?>[] {SettingType.class};
            Constructor<?> ct = mBaseSettingType.getConstructor(parTypes);
            Object[] arglist = new Object[] {this};
            result = (SettingValue)ct.newInstance(arglist);
        } catch (SecurityException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        } catch (NoSuchMethodException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        } catch (IllegalArgumentException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        } catch (InstantiationException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        } catch (IllegalAccessException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        } catch (InvocationTargetException ex) {
            Log.e("SettingType", "Exception happened while  creating instance of setting type " + mName + ": " + ex);
            throw new RuntimeException("Error creating instance of setting type: " + mName);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof SettingType) {
            SettingType st = (SettingType)obj;
            result = getTypeId().equals(st.getTypeId());
        }
        return result;
    }
}

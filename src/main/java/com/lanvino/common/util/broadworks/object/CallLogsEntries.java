/*
 * Wraps a list of CallLogsEntry records with chained adding, iteration and deep copying.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallLogsEntries implements Serializable
{

  private static final long serialVersionUID = 1411571475166661547L;

  private List<CallLogsEntry> callLogsEntryList;

  /**
   * Starts from an empty ArrayList, so add and iterate work at once.
   */
  public CallLogsEntries()
  {
    super();
    callLogsEntryList = new ArrayList<CallLogsEntry>();
  }

  /**
   * Keeps the caller's list itself, so later adds go into that list; a null list makes add and
   * iterateCallLogsEntry throw NullPointerException.
   */
  public CallLogsEntries(List<CallLogsEntry> callLogsEntryList)
  {
    super();
    this.callLogsEntryList = callLogsEntryList;
  }

  /**
   * Returns this, so adds can be chained.
   */
  public CallLogsEntries addCallLogsEntry(CallLogsEntry vCallLogsEntry) throws IndexOutOfBoundsException
  {
    callLogsEntryList.add(vCallLogsEntry);
    return this;
  }

  public Iterator<CallLogsEntry> iterateCallLogsEntry()
  {
    return callLogsEntryList.iterator();
  }

  @Override
  public String toString()
  {
    return "CallLogsEntries [callLogsEntryList=" + callLogsEntryList + "]";
  }

  /**
   * Builds a new ArrayList of cloned entries, so editing the copy leaves the original entries
   * alone; a null list stays null and an empty one gives an empty copy.
   */
  @Override
  public CallLogsEntries clone()
  {
    List<CallLogsEntry> newCallLogsEntryList = null;
    if (callLogsEntryList != null)
    {
      newCallLogsEntryList = new ArrayList<CallLogsEntry>();
      for (CallLogsEntry callLogsEntry : callLogsEntryList)
      {
        newCallLogsEntryList.add(callLogsEntry.clone());
      }
    }
    return new CallLogsEntries(newCallLogsEntryList);
  }

}

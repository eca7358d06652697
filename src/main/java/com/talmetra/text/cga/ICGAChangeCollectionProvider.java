package com.talmetra.text.cga;

/**
 * Supplies change collections by activity name; the method comment defines when null comes back.
 */
public interface ICGAChangeCollectionProvider
{
  /**
   * @param activityName
   *          The name of the change collection.
   * @param createForNotCurrentActivity
   *          If false, only existing collections will be returned; if an existing collection is for another activity,
   *          it wont be returned. null is returned.<br>
   *          If true, an existing collection may be for another activity; a new CGAChangeCollection for the current
   *          activity is stored and returned.<br>
   *          Note that null is only returned, if 'activityName' is unknown.
   * @return The CGAChangeCollection of this CGAModelProvider or null.
   */
  public CGAChangeCollection getChangeCollection(String activityName, boolean createForNotCurrentActivity);
}

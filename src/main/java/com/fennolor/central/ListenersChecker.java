/*
 * Logs a notice at debug level under the caller's tag, then each listener's toString; an empty
 * collection logs nothing.
 */
package com.fennolor.central;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Collection;

public class ListenersChecker
{
   public static <ListenerType> void check( String tag, Collection<ListenerType> listeners )
   {
      if ( listeners.isEmpty() == false )
      {
         CtUtilityLogger.d(tag, "ListenersChecker.check() - listeners are present");
         for( ListenerType listener : listeners )
         {
            CtUtilityLogger.d(tag, "" + listener.toString());
         }
      }
   }
}

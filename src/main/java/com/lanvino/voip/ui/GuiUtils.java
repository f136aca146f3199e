/*
 * Collapses the system notification shade by calling StatusBarManager through reflection, because
 * that class is not public API. Every failure is caught and logged, so callers never see an
 * exception.
 */
package com.lanvino.voip.ui;

import android.content.Context;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuiUtils {
    /**
     * collapses the notification bar via reflection
     */
    public static void sCollapseNotificationBar(Context context) {
        try {
            // Fetches the status bar service by its system service name; the result is used as the
            // target of the reflected call.
            Object statusBarService = context.getSystemService( "statusbar" );
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            String methodName = "collapse";
            // From API level 17 the method is named collapsePanels; earlier levels use collapse.
            if(Utils.getApiLevel() >= 17) {
                methodName = "collapsePanels";
            }
            Method collapseStatusBarMethod = statusbarManager.getMethod(methodName);
            collapseStatusBarMethod.invoke( statusBarService );
        } catch (ClassNotFoundException e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #1, recovery successfull",e);
        } catch (NoSuchMethodException e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #2, recovery successfull",e);
        } catch (IllegalArgumentException e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #3, recovery successfull",e);
        } catch (IllegalAccessException e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #4, recovery successfull",e);
        } catch (InvocationTargetException e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #5, recovery successfull",e);
        } catch (Throwable e) {
            Log.e("GuiUtil","not possible to close NotificationBar, problem with reflection #6, recovery successfull",e);
        }
    }

}

package cn.renrador.pen.utils;

import android.content.Context;

public class RobotResoureAdapter {

    /**
     * Id of the string resource with this name in the app's package, or 0 if there is none.
     */
    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}

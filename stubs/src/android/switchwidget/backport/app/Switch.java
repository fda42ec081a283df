/*
 * Stand-in for the Switch back-port library (android.switchwidget.backport.app.Switch), which no
 * registry serves under that name. The back-port only brought android.widget.Switch to old Android
 * versions, so this class is android.widget.Switch under the back-port's name; layouts name it as
 * <android.switchwidget.backport.app.Switch>.
 */
package android.switchwidget.backport.app;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

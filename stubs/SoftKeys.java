import javax.microedition.lcdui.Canvas;

/** Stand-in for a portal/advertising SDK's start check (a blocking screen that may end the app). Never aborts. */
public class SoftKeys {
    static boolean checkAbort(Canvas c, boolean flag) {
        return false;
    }
}

/*
 * Stand-in for the unserved fancybuttons library (README): a plain button that layouts can use.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    /**
     * The library's own attributes in attrs go unread here, while the library's button reads them.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Host stand-in for the Back key: as Android does, Back first pops the activity's fragment back
 * stack and only finishes the activity when there is nothing to pop (Robolectric's own shadow
 * always finishes).
 */
package plugstub;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity
{
    @RealObject private Activity mActivity;

    @Implementation
    protected void onBackPressed()
    {
        FragmentManager fragments = mActivity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate())
            return;
        super.onBackPressed();
    }
}

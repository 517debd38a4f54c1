/*
 * Stand-in for the phone's Activity.showDialog: a Robolectric shadow of android.app.Activity that,
 * as Android does, calls onPrepareDialog each time a managed dialog is shown again. Robolectric's
 * own ShadowActivity prepares a dialog only when it creates it.
 */
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowPreparedDialogActivity extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog shownBefore = getDialogById(id);
		if(shownBefore != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shownBefore),
					ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}

/*
 * Gives code in this package access to the accessibility-button controller of the app's
 * accessibility service, on API 26 (Android O) and later.
 */
package webServer;

import android.accessibilityservice.AccessibilityButtonController;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.selbenex.uygulamapaylas.MyAccessibilityService;

@RequiresApi(api = Build.VERSION_CODES.O)
final class AccessibilityButtonHelper {

  /**
   * The annotation on the class limits callers to API 26 and later.
   */
  static AccessibilityButtonController getController(MyAccessibilityService service) {
    return service.getAccessibilityButtonController();
  }

}

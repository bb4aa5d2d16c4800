// Stand-in for the old support library's AppCompatActivity (not served): restores the class
// name that dirchooser's DirectoryChooserActivity extends, on top of androidx's activity.
package android.support.v7.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}

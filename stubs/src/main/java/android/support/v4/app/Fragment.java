// Stand-in for the Android support library's Fragment (not served here): the framework's Fragment under the support type.
package android.support.v4.app;

/**
 * A framework Fragment here, unlike the library's separate class.
 */
public class Fragment extends android.app.Fragment {
}

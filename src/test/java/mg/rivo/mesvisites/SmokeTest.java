package mg.rivo.mesvisites;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("Mon ministère", a.getString(R.string.app_name));
    assertEquals("mg.rivo.mesvisites", a.getPackageName());
  }
}

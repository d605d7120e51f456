package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class TokenUtilTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theExpiryTokenCountsDownFromTheStreamIdAndItsIdReadsBack() throws ParseException {
        // 5000 - (3 + 20) - (4 + 26) - (5 + 10 + 12) - (6 + 14)
        String query = TokenUtil.computeExpiryToken(context, "5000", "Mon, 14 Dec 2026 10:00:00 GMT", 0);
        assertEquals("?id=5000&token=4900", query);
        assertEquals("5000", TokenUtil.extractIdParam("http://streams.example/live" + query));
    }

    @Test
    public void aBadDateThrowsAndAUrlWithoutIdGivesEmpty() {
        assertThrows(ParseException.class, () -> TokenUtil.computeExpiryToken(context, "5000", "14.12.2026", 0));
        assertEquals("", TokenUtil.extractIdParam(null));
        assertEquals("", TokenUtil.extractIdParam("http://streams.example/live?token=4900"));
    }
}

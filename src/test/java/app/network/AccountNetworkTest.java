/*
 * Runs the user API through RetrofitClient against a local Server on a free port. Each reply is
 * turned into a result by ResponseMapper.extract and a UserJson parser. Failures go to
 * ObserverAdapter inside a Robolectric activity. Each test gets a new server and starts logged
 * out. A captcha is fetched before each log-in because the server checks it. The tests read the
 * outcome from the returned User, the latest toast, XPXTApp's user or the next started activity.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brinenix.hf.xpxt.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.xpxt.net.json.user.UserJson;
import com.galmevex.xpxt.activity.LoginActivity;
import com.galmevex.xpxt.application.XPXTApp;
import com.galmevex.xpxt.model.User;

import app.api.UserApi;
import io.reactivex.Observable;
import server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The network layer (RetrofitClient, interceptors, ResponseMapper, UserJson, ApiObserver) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountNetworkTest {
    private Server server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and port() reads the real one back for the
        // base URL.
        server = Server.start(0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("xpxt.apiUrl", url);
        ApiUrls.apiUrl = url; // ApiUrls may have been loaded in this sandbox by an earlier test
        // Starting logged out keeps a token from an earlier test from being attached to these
        // requests.
        XPXTApp.setUser(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static UserApi api() {
        return RetrofitClient.createService(UserApi.class);
    }

    private static String captcha() {
        // Requests a login captcha with the argument "0" and blocks until the parsed code arrives,
        // so a log-in can send a captcha the server accepts.
        return api().getLoginCode("0").map(ResponseMapper::extract).map(UserJson::parserCaptchaCode).blockingFirst();
    }

    /** The calls LoginActivity makes: form login by phone number, token read by UserJson. */
    private static Observable<User> logIn(String password, String captcha) {
        // The fixed account and the form fields the mobile-token endpoint reads. userType and
        // appType are both sent as "2".
        Map<String, String> form = new HashMap<>();
        form.put("mobile", "13800000001");
        form.put("password", password);
        form.put("loginCode", captcha);
        form.put("userType", "2");
        form.put("appType", "2");
        return api().postForm("api-uaa/oauth/mobile/token", form)
                .map(ResponseMapper::extract)
                .map(UserJson::parserToken);
    }

    @Test
    public void logInGivesAUserWithATokenAndTheNextCallCarriesIt() {
        // The token type is the first word of the Authorization value, e.g. "bearer abc" split on
        // the space gives "bearer".
        User user = logIn("123456", captcha()).blockingFirst();
        assertTrue(user.isLoggedIn());
        assertEquals("bearer", user.getAuthorization().split(" ")[0]);

        // Storing the user makes the next request carry its token, so getCurrentUser answers for
        // this account.
        XPXTApp.setUser(user);
        User me = api().getCurrentUser().map(ResponseMapper::extract).map(UserJson::parserUserInfo).blockingFirst();
        assertEquals("张三", me.getName());
        assertEquals("1", me.getLoginFlag());
    }

    private static String failedLogIn(Activity activity, String password, String captcha) {
        // The toast is read as soon as subscribe returns, so the error must already have reached
        // ObserverAdapter by then.
        logIn(password, captcha).subscribe(new ObserverAdapter<User>(activity));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void wrongCaptchaOrPasswordReachesApiObserverWithTheServersMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call pairs the right password with a wrong captcha, the second a valid captcha
        // with a wrong password, so each server message is checked on its own.
        assertEquals("验证码错误", failedLogIn(activity, "123456", "0000"));
        assertEquals("账号或密码错误", failedLogIn(activity, "654321", captcha()));
        assertFalse(XPXTApp.isLoggedIn());
    }

    @Test
    public void invalidAccessTokenClearsTheUserAndOpensLogin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A user whose token the server does not know, so the call below is refused as an invalid
        // access token.
        User stale = new User();
        stale.setTokenType("bearer");
        stale.setAccessToken("expired");
        XPXTApp.setUser(stale);

        api().getCurrentUser().map(ResponseMapper::extract).map(UserJson::parserUserInfo)
                .subscribe(new ObserverAdapter<User>(activity));

        // ObserverAdapter's handling of that refusal clears XPXTApp's user and starts
        // LoginActivity from the given activity.
        assertNull(XPXTApp.getUserInfo());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

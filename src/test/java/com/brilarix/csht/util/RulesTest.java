/*
 * Checks small rules of the util and http layers against the test realm and stubbed server.
 * BaseEntity reads its code from booleans, numbers and strings, VersionUtil compares dotted
 * versions, UserRealmUtil and RunningRealmUtil each keep a single record, and BaseHttpObserver
 * routes real forgetphone replies. The observer test waits for onComplete after both success and
 * failure.
 */
package com.brilarix.csht.util;

import com.brilarix.csht.AppTest;
import com.brilarix.csht.entity.RunningRealm;
import com.brilarix.csht.entity.UserRealm;
import com.brilarix.csht.http.BaseEntity;
import com.brilarix.csht.http.BaseHttpObserver;
import com.brilarix.csht.http.HttpBaseSchedulers;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTest {

    private static Integer code(String json) {
        // Puts the given JSON in as the code value beside an empty msg, parses it with Gson and
        // reads the code back.
        return new Gson().fromJson("{\"code\":" + json + ",\"msg\":\"\"}", BaseEntity.class).getCode();
    }

    @Test
    public void resultCodesOfEveryKindAreRead() {
        // true, "true", 0, "0" and the empty string all read as 0, false and the string "200" read
        // as 1, and the bare number 500 is kept as is.
        assertEquals(0, (int) code("true"));
        assertEquals(1, (int) code("false"));
        assertEquals(0, (int) code("0"));
        assertEquals(500, (int) code("500"));
        assertEquals(0, (int) code("\"true\""));
        assertEquals(0, (int) code("\"0\""));
        assertEquals(1, (int) code("\"200\""));
        assertEquals(0, (int) code("\"\""));
    }

    @Test
    public void versionsCompareByNumberAndIgnoreTrailingZeros() {
        // Segments are compared as numbers, so 2.10 vs 2.9 compares 10 with 9 and gives 1. Missing
        // segments count as zero, so 2.6.0 equals 2.6. Results are -1, 0 or 1.
        assertEquals(0, VersionUtil.compareVersion("2.6", "2.6"));
        assertEquals(1, VersionUtil.compareVersion("2.10", "2.9"));
        assertEquals(-1, VersionUtil.compareVersion("2.9", "2.10"));
        assertEquals(0, VersionUtil.compareVersion("2.6.0", "2.6"));
        assertEquals(0, VersionUtil.compareVersion("2.6", "2.6.0.0"));
        assertEquals(1, VersionUtil.compareVersion("2.6.1", "2.6"));
        assertEquals(-1, VersionUtil.compareVersion("2.6", "2.6.1"));
        // isVersionEqual compares against the installed version, which these checks show equals
        // 2.6.0. A blank version is not equal.
        assertTrue(VersionUtil.isVersionEqual("2.6.0"));
        assertFalse(VersionUtil.isVersionEqual("2.7"));
        assertFalse(VersionUtil.isVersionEqual(""));
    }

    @Test
    public void storedUserIsReplacedNotAdded() {
        // With no stored user, the token reads as "" and the service id as 0, and refreshToken
        // creates no record.
        assertEquals("", UserRealmUtil.getToken(realm));
        assertEquals(0, UserRealmUtil.getServiceId(realm));
        UserRealmUtil.refreshToken(realm, "z");
        assertNull(UserRealmUtil.getUserRealm(realm));

        UserRealmUtil.login(realm, "a");
        // A second login replaces the first user's record instead of adding one.
        UserRealmUtil.login(realm, "b");
        assertEquals(1, realm.where(UserRealm.class).findAll().size());
        assertEquals("b", UserRealmUtil.getToken(realm));
        assertEquals(0, UserRealmUtil.getServiceId(realm));
        UserRealmUtil.refreshToken(realm, "c");
        assertEquals("c", UserRealmUtil.getToken(realm));

        Map<String, String> info = new HashMap<>();
        info.put("token", "");
        info.put("uuid", "u-9");
        info.put("serviceid", "42");
        // setUserInfo overwrites the same record. The empty token replaces "c", and serviceid "42"
        // is stored as the number 42.
        UserRealmUtil.setUserInfo(realm, info);
        assertEquals(1, realm.where(UserRealm.class).findAll().size());
        assertEquals("", UserRealmUtil.getToken(realm));
        assertEquals("u-9", UserRealmUtil.getUseruuid(realm));
        assertEquals(42, UserRealmUtil.getServiceId(realm));
    }

    @Test
    public void runningOrderIsKeptInOneRecord() {
        // No running order reads as false before any record exists.
        assertFalse(RunningRealmUtil.getRunning(realm));
        RunningRealmUtil.setRunning(realm, true, "o-1", 7);
        assertTrue(RunningRealmUtil.getRunning(realm));
        RunningRealm running = RunningRealmUtil.getRunningRealm(realm);
        assertEquals("o-1", running.getOrderUuid());
        assertEquals(7, running.getServiceId());
        assertEquals(1, realm.where(RunningRealm.class).findAll().size());
        RunningRealmUtil.remove(realm);
        assertFalse(RunningRealmUtil.getRunning(realm));
        // After remove, getRunningRealm still returns an object, but its order uuid is null.
        assertNull(RunningRealmUtil.getRunningRealm(realm).getOrderUuid());
    }

    /** Calls forgetphone and returns what the observer saw, in order. */
    private static List<String> call() {
        // Records callbacks in the order they fire, so the tests can check that completion comes
        // last.
        final List<String> seen = new ArrayList<>();
        MainUtil.APIPROVIDER.forgetphone().compose(HttpBaseSchedulers.<BaseEntity<String>>compose())
                .subscribe(new BaseHttpObserver<String>() {
                    @Override
                    protected void onSuccess(BaseEntity<String> t) {
                        seen.add("success " + t.getData());
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        seen.add(code + " " + msg);
                    }

                    @Override
                    public void onComplete() {
                        seen.add("complete");
                    }
                });
        // Delivery goes through the app's schedulers, so this polls until onComplete has been
        // recorded.
        waitFor(() -> seen.contains("complete"));
        return seen;
    }

    @Test
    public void failedRequestsReachOnErrorAndStillComplete() {
        // A null code counts as success, and the data field reaches onSuccess.
        REPLIES.put("forgetphone", "{\"code\":null,\"msg\":\"\",\"data\":\"110\"}");
        assertEquals("[success 110, complete]", call().toString());
        // A nonzero code goes to onError with the server's code and message.
        reply("forgetphone", 3, "无权限", "null");
        assertEquals("[3 无权限, complete]", call().toString());
        // A body that is not JSON, and below a missing reply, both map to code -1 with a generic
        // message.
        REPLIES.put("forgetphone", "<html>");
        // RxJava never calls onComplete after onError, so this "complete" entry must come from
        // BaseHttpObserver's own error path.
        assertEquals("[-1 网络请求失败，请稍后重试！, complete]", call().toString());
        REPLIES.remove("forgetphone");
        assertEquals("[-1 网络请求失败，请稍后重试！, complete]", call().toString());
    }
}

/*
 * Checks that sdkInit copies the fields of a ChanelConfig parsed from JSON into the static
 * GameConfig fields and calls its success callback with the context it was given.
 */
package com.renribex.sdkproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.gson.Gson;
import com.renribex.sdkproxy.config.GameConfig;
import com.renribex.sdkproxy.entity.ChanelConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameApiInitTest {

    @Test
    public void sdkInitPutsChannelConfigInGameConfigAndSucceeds() {
        Context app = RuntimeEnvironment.getApplication();
        // The keys keep the spellings ChanelConfig maps, including scrren_oritentation and
        // assit_showing inside sdkConfig.
        ChanelConfig config = new Gson().fromJson("{\"appid\":\"42\",\"appkey\":\"k\",\"gameid\":\"7\",\"cpid\":\"5\","
                + "\"channelid\":\"3\",\"channelGameid\":\"307\",\"channelGameName\":\"name\","
                + "\"sdkConfig\":{\"scrren_oritentation\":0,\"assit_showing\":2}}", ChanelConfig.class);
        final Context[] succeeded = new Context[1];
        GameApi.getInstance().sdkInit(app, config, context -> succeeded[0] = context);

        // Asserted right after the call, so the callback must have run before sdkInit returned.
        assertSame(app, succeeded[0]);
        assertEquals("42", GameConfig.APPID);
        assertEquals("k", GameConfig.APPKEY);
        assertEquals("7", GameConfig.GAMEID);
        assertEquals("5", GameConfig.CPID);
        assertEquals("3", GameConfig.CHANNEL_ID);
        assertEquals("307", GameConfig.CHANNEL_GAMEID);
        assertEquals("name", GameConfig.CHANNEL_GAMENAME);
    }
}

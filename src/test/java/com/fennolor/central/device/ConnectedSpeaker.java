package com.fennolor.central.device;

import static com.fennolor.central.TestApp.TIMEOUT_MS;
import static com.fennolor.central.TestApp.await;
import static org.junit.Assert.fail;

import android.app.Application;

import com.fennolor.host.SpeakerStandIn;
import com.fennolor.logic.device.DeviceEvent;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the speaker stand-in connected to a new DeviceServices, started as AppServices.init
 * starts it, with the app in control. Listener calls come on the device thread, so tests record
 * them in a queue and wait for them.
 */
class ConnectedSpeaker {
    final Application app = RuntimeEnvironment.getApplication();
    final SpeakerStandIn speaker = SpeakerStandIn.pairAndConnect(app);
    final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
    final DeviceServices services = start();

    ConnectedSpeaker() throws Exception {
        expect(DeviceEvent.eDeviceEvent_DeviceReady);
        services.requestControl();
        await(speaker::isAppInControl);
    }

    /**
     * A new DeviceServices on the same device layer and preferences, as after an app restart.
     */
    DeviceServices start() {
        DeviceServices services = new DeviceServices();
        services.addListener(new DeviceServices.Listener() {
            public void eventCallback(DeviceEvent e) {
                heard.add(e);
            }
        });
        services.init(app);
        return services;
    }

    /**
     * Waits until a listener reports this value; earlier reports are dropped.
     */
    void expect(Object value) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        Object next;
        while ((next = heard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.equals(value)) {
                return;
            }
        }
        fail("not heard: " + value);
    }
}

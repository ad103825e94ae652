/*
 * Stand-in for RxBonjour 2's JmDNS driver (jcenter only, not served here): searches one service
 * type with JmDNS (org.jmdns) on the given address. Resolved services come as Added, services
 * that leave as Removed (with what was resolved for them); disposing closes JmDNS.
 */
package de.mannodermaus.rxbonjour.drivers.jmdns;

import de.mannodermaus.rxbonjour.BonjourEvent;
import de.mannodermaus.rxbonjour.BonjourService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class JmDNSDriver {

    private JmDNSDriver() {
    }

    public static JmDNSDriver create() {
        return new JmDNSDriver();
    }

    public Observable<BonjourEvent> discover(InetAddress address, String type) {
        return Observable.create(emitter -> {
            JmDNS jmdns = JmDNS.create(address, "phone");
            ObservableEmitter<BonjourEvent> out = emitter.serialize();
            Map<String, BonjourService> found = new ConcurrentHashMap<>();

            ServiceListener listener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    jmdns.requestServiceInfo(event.getType(), event.getName());
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    BonjourService service = found.remove(event.getName());
                    if (service != null) out.onNext(new BonjourEvent.Removed(service));
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    ServiceInfo info = event.getInfo();
                    InetAddress[] v4 = info.getInet4Addresses();
                    InetAddress[] all = v4.length > 0 ? v4 : info.getInetAddresses();
                    if (all.length == 0) return;
                    BonjourService service = new BonjourService(info.getName(), info.getType(), all[0], info.getPort());
                    found.put(info.getName(), service);
                    out.onNext(new BonjourEvent.Added(service));
                }
            };

            // Closing JmDNS takes seconds, so it runs off the disposing thread.
            emitter.setCancellable(() -> {
                jmdns.removeServiceListener(type, listener);
                Thread closer = new Thread(() -> {
                    try {
                        jmdns.close();
                    } catch (Exception ignored) {
                    }
                }, "jmdns-close");
                closer.setDaemon(true);
                closer.start();
            });
            jmdns.addServiceListener(type, listener);
        });
    }
}

/*
 * Handles Wi-Fi Direct connection info. It stores the info on the controller, then picks a local
 * IPv4 address to publish. First choice is a p2p-named interface on the group owner's first three
 * octets; failing that, the last same-subnet address seen; failing that, the first p2p-named
 * address. localAddress is then set, empty when no group is formed or nothing matched. When a
 * group is formed, pending discovery-retry and connect-timeout callbacks are cancelled and the
 * state becomes connected.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public final class P2pConnectionListener implements WifiP2pManager.ConnectionInfoListener {
    public final WifiDirectHost owner;
    public P2pConnectionListener(WifiDirectHost owner){this.owner=owner;}
    @Override public void onConnectionInfoAvailable(WifiP2pInfo info) {
        owner.controller.connectionInfo=info;
        String address="";
        // The label lets an exact match leave both loops and skip the fallback assignment below.
        search:
        if(info!=null&&info.groupFormed){
            // This local hides the owner field inside the block; code after the block sees the
            // field again.
            InetAddress owner=info.groupOwnerAddress;
            try{
                Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
                if(interfaces!=null){
                    String fallback="";
                    String likely="";
                    for(NetworkInterface networkInterface:Collections.list(interfaces)){
                        String name=networkInterface.getName()==null?"":networkInterface.getName().toLowerCase(Locale.US);
                        // Interfaces that are down or loopback are skipped before their addresses
                        // are read.
                        if(!networkInterface.isUp()||networkInterface.isLoopback())continue;
                        for(InetAddress candidate:Collections.list(networkInterface.getInetAddresses())){
                            if(!(candidate instanceof Inet4Address)||candidate.isLoopbackAddress())continue;
                            String hostAddress=candidate.getHostAddress();
                            boolean sameSubnet=false;
                            if(candidate!=null&&owner!=null){
                                // Same first three IPv4 octets as the group owner
                                byte[] local=candidate.getAddress();
                                byte[] remote=owner.getAddress();
                                // Compares raw bytes, so both addresses must be four bytes long.
                                // An IPv6 group owner address never counts as a match.
                                sameSubnet=local.length==4&&remote.length==4&&local[0]==remote[0]&&local[1]==remote[1]&&local[2]==remote[2];
                            }
                            if(sameSubnet){
                                if(name.contains("p2p")){address=hostAddress;break search;}
                                likely=hostAddress;
                            }
                            // Fallback ignores the subnet and keeps only the first p2p-named
                            // address found.
                            if(name.contains("p2p")&&fallback.isEmpty())fallback=hostAddress;
                        }
                    }
                    // Reached only when no exact match broke out; a same-subnet address wins over
                    // the fallback.
                    address=likely.isEmpty()?fallback:likely;
                }
            }catch(Exception e){Log.d("WifiDirect","Unable to find P2P interface address",e);}
        }
        owner.controller.localAddress=address;
        if(info!=null&&info.groupFormed){
            owner.controller.handler.removeCallbacks(owner.controller.discoveryRetry);
            owner.controller.handler.removeCallbacks(owner.controller.connectTimeout);
            // The status message depends on whether this device became the group owner.
            owner.controller.setState("connected",info.isGroupOwner?"本机已成为 Wi-Fi Direct 组主":"投屏正在使用 Wi-Fi Direct");
            owner.controller.refreshUi();
        }
    }
}

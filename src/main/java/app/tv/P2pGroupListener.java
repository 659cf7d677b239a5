/*
 * Stores the reported group on the controller, even when it is null. The group's owner device is
 * applied only when this device is the owner, and then the UI is refreshed.
 */
package app.tv;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public final class P2pGroupListener implements WifiP2pManager.GroupInfoListener {
    public final WifiDirectHost owner;
    public P2pGroupListener(WifiDirectHost owner){this.owner=owner;}
    @Override public void onGroupInfoAvailable(WifiP2pGroup group){owner.controller.groupInfo=group;if(group!=null&&group.isGroupOwner())WifiDirectController.applyGroupOwner(owner.controller,group.getOwner());owner.controller.refreshUi();}
}

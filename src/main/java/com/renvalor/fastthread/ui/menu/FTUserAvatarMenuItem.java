/*
 * Defines the entries of a user avatar menu and turns each into a MenuItem for the current
 * request. buildMenu walks the constants in declaration order, has each build itself, and keeps
 * only the items whose display() is true. In every case, an item is marked for display only when
 * the session holds a "user" attribute and this is not a dashboard instance.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTUserAvatarMenuItem implements MenuItemType {

    MyProfile("My Profile"),
    PaymentHistory("Billing"),
    LogOut("Logout"),
    ;

    private String uiText;
    /**
     * All constants use the one-argument constructor, so this is always FALSE and the unboxing in
     * isModal() never meets null.
     */
    private Boolean isModal;
    private String menuId;

    FTUserAvatarMenuItem(String uiText){
        this(uiText, Boolean.FALSE);
    }

    FTUserAvatarMenuItem(String uiText, Boolean isModal){
        this.uiText = uiText;
        this.isModal = isModal;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request){
        // Sized to the three constants, an upper bound, since filtering can only drop items.
        List<MenuItem> result = new ArrayList<>(FTUserAvatarMenuItem.values().length);
        for(FTUserAvatarMenuItem gcUserAvatarMenuItem : FTUserAvatarMenuItem.values()){
            MenuItem menuItem = gcUserAvatarMenuItem.build(request);
            if(menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    public MenuItem build(HttpServletRequest request) {
        boolean isDisplay = false;
        String targetURL = null;
        // Stays empty for every item.
        String newTab = "";
        switch (this){
            case MyProfile:
                // Hidden for anonymous sessions and on dashboard instances; the other two cases
                // repeat this same rule.
                if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()) isDisplay = true;
                targetURL = TextUtil.getURLWithPrefix(request, App.FAST_THREAD.myProfilePage());
                break;
            case PaymentHistory:
                if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()) isDisplay = true;
                targetURL = TextUtil.getURLWithPrefix(request, App.FAST_THREAD.paymentHistoryPage());
                break;
            case LogOut:
                if(request.getSession().getAttribute("user") != null && !CloudUtil.isDashboardInstance()) isDisplay = true;
                // Builds the prefixed logout URL with query parameter a set to the Base64 encoding
                // of App.FAST_THREAD.toString(), giving prefix + "./logout?a=" + encoded value.
                targetURL = TextUtil.getURLWithPrefix(request, "./logout") + '?' + "a" + '=' + CodecUtil.base64Encode(App.FAST_THREAD.toString());
                break;
        }
        return new MenuItem(this, isDisplay, targetURL, newTab);
    }

    public String uiText() {
        return uiText;
    }

    public boolean isModal(){
        return isModal;
    }

    @Override
    public String toString() {
        return uiText;
    }

    public String menuId() {
        return menuId;
    }

    /**
     * This flag and the next two are false for every avatar item.
     */
    public boolean profileMenu() {
        return Boolean.FALSE;
    }

    public boolean widget() {
        return Boolean.FALSE;
    }

    public boolean coolToolImages() {
        return Boolean.FALSE;
    }
}

/*
 * Builds the HTML list items for two header navigation menus: one from the yC menu list derived
 * from the request, and one from a HeapHero menu list the caller supplies. Both methods walk the
 * items in order and give each item one of three shapes: a profile avatar button with its own
 * dropdown, a dropdown of sub-items, or a plain link. Every MenuItem value is appended verbatim,
 * so the text, the URLs and the fragment returned by newTab() must already be in HTML-ready form.
 * An empty list yields an empty string.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.entity.MenuItem;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This Builder Class will prepare yC and HeapHero Menu Items on HTML
 * 
 *
 */
public class HeapHeroHeaderMenuHtmlBuilder {
  /**
   * Inline styles and asset paths for the yC menu. The HEAP_ constants below serve the HeapHero
   * menu; some hold identical values, so changing one copy does not affect the other menu.
   */
  private static final String PROFILE_LI_STYLE = "padding: 15px;color: #fff;";
  private static final String PROFILE_IMG_SRC = "assets/yc-images/icon-profile.svg";
  private static final String DROPDOWN_UL_STYLE ="left: auto;margin-left: -100px;";
  /**
   * Spacer item emitted as the first entry of a dropdown list, before any sub-item.
   */
  private static final String VISIBLE_LI ="<li class=\"visible-lg visible-md\">&nbsp;</li>";
  private static final String CARET_DOWN_IMG = "assets/yc-images/icon-caret-down.svg";
  /**
   * Sprite paths are emitted as relative paths, without the request URL prefix that the profile
   * and caret images receive.
   */
  private static final String SVG_SPRITE_PATH = "assets/yc-images/svg-sprite.svg";
  private static final String HEAP_PROFILE_LI_STYLE = "padding: 15px;color: #fff;";
  private static final String HEAP_PROFILE_IMG_SRC = "assets/yc-images/heap-icon-profile.svg";
  private static final String HEAP_DROPDOWN_UL_STYLE ="left: auto;margin: 0px 0px 0px -98px;";
  private static final String HEAP_VISIBLE_LI ="<li class=\"visible-lg visible-md\">&nbsp;</li>";
  private static final String HEAP_NAV_LINK_CLASSES = "nav-link px-4 top-nav-menu smooth-scroll text-decoration-none text-black";
  private static final String HEAP_NAV_LINK_STYLE = "text-decoration:none;margin-top:10px;";
  private static final String HEAP_SVG_SPRITE_PATH = "assets/fastthread/images/svg-sprite.svg";

  /**
   * This method prepare yC menuItems html
   * 
   * @param request
   * @return String
   */
  public static String buildYcrashMenuHtml(HttpServletRequest request) {
    StringBuilder html = new StringBuilder();
    // The items come from YCMenuItemType.buildMenu for this request, so the caller passes only the
    // request.
    List<MenuItem> menuItems =YCMenuItemType.buildMenu(request);
    for (MenuItem menuItem : menuItems) {
      // profileMenu is tested before isSubMenu, so an item flagged as both renders as the avatar
      // dropdown.
      if (menuItem.profileMenu()) {
        // Ids are derived from menuId by suffix. For example, a menuId of "x" gives "xuseravatar"
        // on the item and "xdrop-ycrash" on its list, so each profile item needs a distinct
        // menuId.
        html.append("<li id=\"").append(menuItem.menuId()).append("useravatar\" ");
        html.append("class=\"ddmenu\" style=\"").append(PROFILE_LI_STYLE).append("\">");
        html.append("<button class=\"btn-profile\">");
        html.append("<picture>");
        html.append("<img src=\"").append(TextUtil.getUrlPrefix(request));
        html.append(PROFILE_IMG_SRC).append("\" alt=\"Profile Image\">");
        html.append("</picture>");
        html.append("</button>");
        html.append("<ul class=\"dropdown-content display-none overflow-h\" id=\"");
        html.append(menuItem.menuId()).append("drop-ycrash\" ");
        html.append("style=\"").append(DROPDOWN_UL_STYLE).append("\">");
        html.append(VISIBLE_LI);
        for (MenuItem subMenuItem : menuItem.subMenu()) {
          html.append("<li class=\"menu-b-b\">");
          html.append("<a class=\"nav-menu ").append(subMenuItem.menuId()).append("\" ");
          // targetURL must be non-null here. An empty value omits the href, leaving an anchor with
          // no link target.
          if(!subMenuItem.targetURL().isEmpty()) {
            html.append("href='").append(subMenuItem.targetURL()).append("' ");
          }
          // newTab() is appended as-is just before the closing '>', so it must be empty or a
          // complete attribute fragment.
          html.append(subMenuItem.newTab());
          html.append(">").append(subMenuItem.uiText()).append("</a></li>");
        }
        html.append("</ul></li>");
      } else if (menuItem.isSubMenu()) {
        html.append("<li class=\"nav-item dropdown yc-dropdown\">");
        // These ids are fixed strings rather than values derived from menuId, and aria-labelledby
        // ties the list below to this anchor.
        html.append("<a class=\"nav-link nav-menu\" href=\"#\" id=\"navbarDropdownMenuLink\" ");
        html.append("role=\"button\" data-bs-toggle=\"dropdown\" aria-expanded=\"false\">");
        html.append(menuItem.uiText()).append("</a>");
        html.append("<img src=\"").append(TextUtil.getUrlPrefix(request)).append(CARET_DOWN_IMG);
        html.append("\" id=\"dropdown-image\">");
        html.append("<ul class=\"dropdown-menu\" aria-labelledby=\"navbarDropdownMenuLink\" ");
        html.append("id=\"menudropdown\">");
        for (MenuItem subMenuItem : menuItem.subMenu()) {
          // Only sub-items flagged widget() are rendered and the others are skipped. A dropdown
          // with no widget items still emits an empty list.
          if (subMenuItem.widget()) {
            html.append("<li>");
            html.append("<a class=\"nav-menu\" ").append(subMenuItem.newTab()).append(" href=\"")
                .append(subMenuItem.targetURL()).append("\">");
            html.append("<span class=\"icon-container\">");
            html.append("<svg>");
            html.append("<use href=\"").append(SVG_SPRITE_PATH);
            // The icon anchor is built from menuId; for example, menuId "abc" selects
            // #svg-icon-abc in the sprite. The HeapHero builder uses iconName instead.
            html.append("#svg-icon-").append(subMenuItem.menuId()).append("\"></use>");
            html.append("</svg>").append("</span>").append(subMenuItem.uiText()).append("</a>");
            html.append("</li>");
          }
        }
        html.append("</ul></li>");
      } else {
        // Plain link: targetURL goes into href even when it is empty.
        html.append("<li class=\"nav-item\">");
        html.append("<a class=\"nav-link nav-menu\" href=\"").append(menuItem.targetURL())
            .append("\" ");
        html.append(menuItem.newTab()).append(">").append(menuItem.uiText()).append("</a></li>");
      }
    }
    return html.toString();
  }

  /**
   * This method prepare Heap Hero menuItems html
   * 
   * @param menuItemsInHeap
   * @param request
   * @return String
   */
  public static String buildHeapMenuHtml(List<MenuItem> menuItemsInHeap, HttpServletRequest request) {
    StringBuilder html = new StringBuilder();
    // Unlike the yC builder, the items come from the caller, and the profile sub-links below omit
    // the nav-menu class.
    for ( MenuItem menuItem : menuItemsInHeap) {
      if(menuItem.profileMenu()) {
        html.append("<li id=\"").append(menuItem.menuId()).append("useravatar\" ");
        html.append("class=\"ddmenu\" style=\"").append(HEAP_PROFILE_LI_STYLE).append("\">");
        html.append("<button class=\"btn-profile\">");
        html.append("<picture>");
        html.append("<img src=\"").append(TextUtil.getUrlPrefix(request));
        html.append(HEAP_PROFILE_IMG_SRC).append("\" alt=\"Profile Image\">");
        html.append("</picture>");
        html.append("</button>");
        html.append("<ul class=\"dropdown-content display-none overflow-h\" id=\"");
        html.append(menuItem.menuId()).append("drop-ycrash\" ");
        html.append("style=\"").append(HEAP_DROPDOWN_UL_STYLE).append("\">");
        html.append(HEAP_VISIBLE_LI);
        for (MenuItem subMenuItem : menuItem.subMenu()) {
          html.append("<li class=\"menu-b-b\">");
          html.append("<a class=\"").append(subMenuItem.menuId()).append("\" ");
          if(!subMenuItem.targetURL().isEmpty()) {
            html.append("href='").append(subMenuItem.targetURL()).append("' ");
          }
          html.append(subMenuItem.newTab());
          html.append(">").append(subMenuItem.uiText()).append("</a></li>");
        }
        html.append("</ul></li>");
      } else if(menuItem.isSubMenu()) {
        // This dropdown uses a span toggle with data-toggle, unlike the yC anchor with
        // data-bs-toggle, and it renders every sub-item regardless of widget().
        html.append("<li class=\"dropdown heapDropDown px-4\">");
        html.append("<span class=\"dropdown-toggle\" data-toggle=\"dropdown\" ");
        html.append("role=\"button\" aria-expanded=\"false\">").append(menuItem.uiText()).append("</span>");
        html.append("<ul class=\"dropdown-menu\" role=\"menu\">");
        html.append(HEAP_VISIBLE_LI);
        for (MenuItem subMenuItem : menuItem.subMenu()) {
          html.append("<li>");
          html.append("<a ").append(subMenuItem.newTab()).append(" href=\"").append(subMenuItem.targetURL()).append("\">");
          html.append("<span class=\"icon-container\">");
          // Icons are drawn at a fixed 25x25 size from the HeapHero sprite and are selected by
          // iconName.
          html.append("<svg width=\"25\" height=\"25\" class=\"shown\">");
          html.append("<use href=\"").append(HEAP_SVG_SPRITE_PATH);
          html.append("#svg-icon-").append(subMenuItem.iconName()).append("\"></use>");
          html.append("</svg>").append("</span>").append(subMenuItem.uiText()).append("</a>");
          html.append("</li>");
        }
        html.append("</ul></li>");
      }else{
        html.append("<li class=\"nav-item\">");
        // Plain links get the fixed class list and inline style constants, and targetURL goes into
        // href even when it is empty.
        html.append("<a href=\"").append(menuItem.targetURL()).append("\" ").append("class=\"");
        html.append(HEAP_NAV_LINK_CLASSES);
        html.append("\" ").append("style=\"").append(HEAP_NAV_LINK_STYLE);
        html.append("\" ").append(menuItem.newTab()).append(">").append(menuItem.uiText());
        html.append("</a></li>");
      }
    }
    return html.toString();
  }

}

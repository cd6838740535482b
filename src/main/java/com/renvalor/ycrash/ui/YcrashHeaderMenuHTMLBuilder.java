/*
 * Turns a list of MenuItem entries into HTML `<li>` fragments for header navigation menus,
 * returning one string per call with no surrounding `<ul>`. The caller supplies the container. The
 * first two methods get their list from YCMenuItemType.buildMenu(request). The last two take a
 * list from the caller and use the request only for the URL prefix and the avatar lookup. Each
 * item goes down one of three branches: profile dropdown, submenu with a nested `<ul
 * class="submenu">`, or plain link. MenuItem values such as newTab(), cssClass() and uiText() are
 * appended verbatim, so they must already be valid markup or empty.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.MenuItem;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Menu builder for 
 * 		yCrash website
 * 		yCrash report header mobile
 * 		yCrash report header desktop
 *
 */
public class YcrashHeaderMenuHTMLBuilder {

	/**
	 * Attribute fragments begin with a space so they can be appended straight after a tag name
	 * such as "<li".
	 */
	private static final String CLASS_NO_MOBILE = " class=\"no-mobile\"";
	private static final String CLASS_SUBMENU = " class=\"submenu\"";
	private static final String CLASS_HAS_SUBMENU = " class=\"has-submenu\"";
	/**
	 * Relative path with no leading slash, so the browser resolves it against the page URL unless
	 * a prefix is put in front, as renderYcWebsiteMenu does.
	 */
	private static final String ICON_PATH = "assets/yc-images/";
	private static final String PROFILE_ICON = ICON_PATH +"icon-profile.svg";
	/**
	 * Ends with the fragment prefix so a menuId completes the sprite reference, e.g. menuId "abc"
	 * gives assets/yc-images/svg-sprite.svg#svg-icon-abc.
	 */
	private static final String SPRITE_PATH = ICON_PATH + "svg-sprite.svg#svg-icon-";
	
	private static final String OPEN_LI = "<li>";
    private static final String CLOSE_LI = "</li>";
    private static final String OPEN_UL_SUBMENU = "<ul class=\"submenu\">";
    private static final String CLOSE_UL = "</ul>";
	
	/**
	 * Desktop header menu: items are emitted in the order buildMenu returns them, and an empty
	 * list yields an empty string.
	 */
	public static String renderYcMenuWebsite(HttpServletRequest request){
		StringBuilder html = new StringBuilder();
		List<MenuItem> menu = YCMenuItemType.buildMenu(request);
		for(MenuItem item : menu){
			// profileMenu is tested before isSubMenu, so a profile item always becomes the profile
			// dropdown even if it also reports a submenu.
			if(item.profileMenu()){
				html.append("<li id=\"btn-profile-container\">")
					.append("<button class=\"btn-profile\">")
					.append("<picture>")
					.append("<img src=\"").append(PROFILE_ICON).append("\" alt=\"Profile Image\">")
					.append("</picture>")
					.append("</button>")
					.append(OPEN_UL_SUBMENU);
						// Profile sub-entries carry their menuId as a CSS class, not as an id.
						for(MenuItem yi : item.subMenu()){
							html.append(OPEN_LI)
								.append("<a")
								.append(" class=\"").append(yi.menuId()).append("\"");
							// targetURL() must be non-null because isEmpty() is called on it; an
							// empty URL produces an anchor with no href.
							if(!yi.targetURL().isEmpty())
								html.append(" href='").append(yi.targetURL()).append("'");
								// Despite the indentation this runs for every sub-entry, not only
								// those given an href, and it also closes the opening <a tag.
								html.append(" ").append(yi.newTab()).append(">")
									.append(yi.uiText())
								.append("</a>")
							.append(CLOSE_LI);
						}
				html.append(CLOSE_UL)
					.append(CLOSE_LI);
			}else if(item.isSubMenu()){
				// The submenu heading anchor has no href; its children are written into the nested
				// submenu list.
				html.append("<li")
						.append(" class=\"no-mobile\"")
						.append(">")
						.append("<a")
						.append(" class=\"has-submenu\"")
						.append(">")
						.append(item.uiText()).append("</a>")
						.append(OPEN_UL_SUBMENU);
							for(MenuItem si: item.subMenu()){
								html.append(OPEN_LI)
									.append("<a href=\"").append(si.targetURL()).append("\" ").append(si.newTab()).append(">");
									// Only the icon span depends on widget(); the uiText append
									// below runs for every child.
									if(si.widget())
										html.append("<span class=\"icon-container\">")
											.append("<svg class=\"auto-dimension\">")
											.append("<use href=\"").append(SPRITE_PATH).append(si.menuId()).append("\"></use>")
											.append("</svg>")
										.append("</span>");
									html.append(si.uiText())
								.append("</a>")
								.append(CLOSE_LI);
							}
					html.append(CLOSE_UL)
					.append(CLOSE_LI);
			}else{
				// Plain entries put menuId on the anchor as its id and write an empty class
				// attribute.
				html.append("<li")
					.append(CLASS_NO_MOBILE)
					.append(">")
					.append("<a href=\"").append(item.targetURL()).append("\" id=\"").append(item.menuId()).append("\" class=\"\" ")
					.append(item.newTab())
					.append(">")
					.append(item.uiText())
					.append("</a>")
				.append(CLOSE_LI);
			}
		}
		
		return html.toString();
		
	}
	
	private static final String MOBILE_CLASS_ITEM = " class=\"mobile-nav-item\"";
	private static final String MOBILE_CLASS_COLLAPSIBLE_ITEM = " class=\"mobile-nav-item collapsible-item\"";
	private static final String MOBILE_CLASS_HAS_SUBMENU = " class=\"has-submenu\"";
	private static final String MOBILE_CLASS_SUBMENU = " class=\"submenu\"";
	
	private static final String MOBILE_ICON_CONTAINER_OPEN = "<span class=\"icon-container\">";
	private static final String MOBILE_ICON_CONTAINER_CLOSE = "</span>";
	private static final String MOBILE_SPRITE_PATH = ICON_PATH + "svg-sprite.svg#svg-icon-";
	
	private static final String MOBILE_OPEN_LI = "<li>";
    private static final String MOBILE_CLOSE_LI = "</li>";
    private static final String MOBILE_OPEN_UL_SUBMENU = "<ul class=\"submenu\">";
    private static final String MOBILE_CLOSE_UL = "</ul>";
	
	/**
	 * Mobile header menu from the same buildMenu list; it uses mobile-nav-item classes instead of
	 * no-mobile.
	 */
	public static String renderYcMenuMobile(HttpServletRequest request){
		StringBuilder html = new StringBuilder();
		List<MenuItem> menu = YCMenuItemType.buildMenu(request);
		for(MenuItem item : menu){
			// Because isSubMenu is tested first, a profile item that is a submenu is skipped,
			// while a profile item that is not a submenu falls to the plain-link branch below.
			if(item.isSubMenu()){
				// The profile menu is not rendered on mobile
				if(!item.profileMenu()){
					html.append("<li").append(" class=\"mobile-nav-item collapsible-item\"").append(">")
						.append("<a").append(CLASS_HAS_SUBMENU).append(">")
						.append(item.uiText()).append("</a>")
						.append(OPEN_UL_SUBMENU);
								for(MenuItem si: item.subMenu()){
									html.append(OPEN_LI)
										.append("<a href=\"").append(si.targetURL()).append("\" ").append(si.newTab()).append(">");
										// The icon-container span is written for every child, so
										// non-widget children get an empty span.
										html.append("<span class=\"icon-container\">");
										if(si.widget())
										html.append("<svg class=\"auto-dimension\">")
										.append("<use href=\"").append(SPRITE_PATH).append(si.menuId()).append("\"></use>")
										.append("</svg>");
										html.append("</span>");
										html.append(si.uiText())
									.append("</a>")
									.append(CLOSE_LI);
								}
						html.append(CLOSE_UL)
						.append(CLOSE_LI);
				}
			}else{
				// Unlike the desktop variant, the id goes on the <li>, not on the anchor.
				html.append("<li")
					.append(" class=\"mobile-nav-item\"")
					.append(" id=\"").append(item.menuId()).append("\">")
					.append("<a href=\"").append(item.targetURL()).append("\" ").append(item.newTab()).append(">")
						.append(item.uiText())
					.append("</a>")
				.append(CLOSE_LI);
			}
			
		}
		return html.toString();
	}
	
	private static final String YC_WEBSITE_CLASS_NO_MOBILE_TABLET = " class=\"no-mobile-tablet\"";
	private static final String YC_WEBSITE_CLASS_HAS_SUBMENU = " class=\"has-submenu\"";
	private static final String YC_WEBSITE_CLASS_SUBMENU = " class=\"submenu\"";
	private static final String YC_WEBSITE_CLASS_TOOL_LINK = " class=\"tool-link\"";
	
	private static final String YC_WEBSITE_ICON_CONTAINER_OPEN = "<span class=\"icon-container\">";
	private static final String YC_WEBSITE_ICON_CONTAINER_CLOSE = "</span>";
	private static final String YC_WEBSITE_PROFILE_CONTAINER = "<li id=\"btn-profile-container\">";
	private static final String YC_WEBSITE_PROFILE_BUTTON_OPEN = "<button class=\"btn-profile\"><picture>";
	private static final String YC_WEBSITE_PROFILE_BUTTON_CLOSE = "</picture></button>";

	private static final String YC_WEBSITE_SPRITE_PATH = "assets/yc-images/" + "svg-sprite.svg#svg-icon-";
	/**
	 * Logo files are named prefix + menuId + "1.svg", e.g. menuId "abc" gives
	 * assets/yc-website-new/images/logo-abc1.svg.
	 */
	private static final String YC_WEBSITE_LOGO_PATH = "assets/yc-website-new/images/logo-";
	
	private static final String YC_WEBSITE_OPEN_UL_SUBMENU = "<ul class=\"submenu\">";
    private static final String YC_WEBSITE_CLOSE_UL = "</ul>";
    private static final String YC_WEBSITE_OPEN_LI = "<li>";
    private static final String YC_WEBSITE_CLOSE_LI = "</li>";


	/**
	 * Website desktop menu from a caller-supplied list; the request is only read for the URL
	 * prefix and the avatar value.
	 */
	public static String renderYcWebsiteMenu(HttpServletRequest request , List<MenuItem> menu){
		StringBuilder html = new StringBuilder();
		for(MenuItem item : menu){
			if(item.profileMenu()){
				html.append(YC_WEBSITE_PROFILE_CONTAINER)
					.append(YC_WEBSITE_PROFILE_BUTTON_OPEN)
					.append("<img src=\"").append(TextUtil.getUrlPrefix(request)).append(ICON_PATH).append(YCMenuItemType.isUserAvatarFromTopAnalyzer(request)).append("\" style=\"max-width: 100%;display: block;\" alt=\"Profile Image\">")
					.append(YC_WEBSITE_PROFILE_BUTTON_CLOSE)
					.append(YC_WEBSITE_OPEN_UL_SUBMENU);
						for(MenuItem yi : item.subMenu()){
							html.append(YC_WEBSITE_OPEN_LI)
								.append("<a")
								.append(" class=\"").append(yi.menuId()).append("\"");
							// As in the header builder, the href is optional, but the newTab
							// append on the next line runs for every entry.
							if(!yi.targetURL().isEmpty())
								html.append(" href='").append(yi.targetURL()).append("'");
								html.append(" ").append(yi.newTab()).append(">")
									.append(yi.uiText())
								.append("</a>")
							.append(YC_WEBSITE_CLOSE_LI);
						}
				html.append(YC_WEBSITE_CLOSE_UL)
					.append(YC_WEBSITE_CLOSE_LI);
			}else if(item.isSubMenu()){
				html.append("<li")
					.append(YC_WEBSITE_CLASS_NO_MOBILE_TABLET)
					.append(">")
					.append("<a")
					.append(YC_WEBSITE_CLASS_HAS_SUBMENU)
					.append(">")
					.append(item.uiText()).append("</a>")
					.append(YC_WEBSITE_OPEN_UL_SUBMENU);
				for(MenuItem si: item.subMenu()){
					html.append(YC_WEBSITE_OPEN_LI)
						.append("<a ");
					// Cool-tool entries get the tool-link class; newTab is written before href
					// here, the reverse of the other branches.
					if(si.coolToolImages())
						html.append(YC_WEBSITE_CLASS_TOOL_LINK).append(" ");
					html.append(si.newTab()).append(" href=\"").append(si.targetURL()).append("\">");
					// A cool-tool entry shows its logo image with uiText as alt text, followed by
					// its tagline in place of the visible label.
					if(si.coolToolImages()){
						html.append(YC_WEBSITE_ICON_CONTAINER_OPEN)
						.append("<img style=\"height:25px;\" src=\"").append(YC_WEBSITE_LOGO_PATH)
						.append(si.menuId()).append("1.svg\" ")
						.append("alt=\"").append(si.uiText()).append("\">")
						.append(YC_WEBSITE_ICON_CONTAINER_CLOSE)
						.append(si.coolToolsTagline());
					}
					// Trace with coolToolImages and widget both true: logo, tagline, sprite icon,
					// then uiText, since the check below lets widget entries through.
					if(si.widget())
						html.append(YC_WEBSITE_ICON_CONTAINER_OPEN)
						.append("<svg class=\"auto-dimension\">")
						.append("<use href=\"").append(YC_WEBSITE_SPRITE_PATH).append(si.menuId()).append("\"></use>")
						.append("</svg>")
						.append(YC_WEBSITE_ICON_CONTAINER_CLOSE);
					// Cool-tool entries show their tagline above, so uiText is written for widget
					// entries and for every entry that is not a cool tool.
					if(!si.coolToolImages() || si.widget())
						html.append(si.uiText());
					html.append("</a>")
						.append(YC_WEBSITE_CLOSE_LI);
				}
				html.append(YC_WEBSITE_CLOSE_UL)
				.append(YC_WEBSITE_CLOSE_LI);
			}else{
				// cssClass() is written raw after "<a ", so it must be a complete attribute such
				// as class="x" or empty.
				html.append("<li")
					.append(" id=\"").append(item.menuId()).append("\"")
					.append(YC_WEBSITE_CLASS_NO_MOBILE_TABLET)
					.append(">")
					.append("<a ")
					.append(item.cssClass())
					.append(" href=\"").append(item.targetURL()).append("\" ")
					.append(item.newTab())
					.append(">")
					.append(item.uiText())
					.append("</a>")
				.append(YC_WEBSITE_CLOSE_LI);
			}
		}
		
		return html.toString();
		
	}
	
	private static final String YC_WEBSITE_MOBILE_CLASS_ITEM = " class=\"mobile-nav-item\"";
	private static final String YC_WEBSITE_MOBILE_CLASS_COLLAPSIBLE_ITEM = " class=\"mobile-nav-item collapsible-item\"";
	private static final String YC_WEBSITE_MOBILE_CLASS_HAS_SUBMENU = " class=\"has-submenu\"";
	private static final String YC_WEBSITE_MOBILE_CLASS_SUBMENU = " class=\"submenu\"";
	private static final String YC_WEBSITE_MOBILE_CLASS_TOOL_LINK = " class=\"tool-link\"";
	
	private static final String YC_WEBSITE_MOBILE_ICON_CONTAINER_OPEN = "<span class=\"icon-container\">";
	private static final String YC_WEBSITE_MOBILE_ICON_CONTAINER_CLOSE = "</span>";
	private static final String YC_WEBSITE_MOBILE_LOGO_PATH = "assets/yc-website-new/images/logo-";
	private static final String YC_WEBSITE_MOBILE_SPRITE_PATH = "assets/yc-images/" + "svg-sprite.svg#svg-icon-";
	
	private static final String YC_WEBSITE_MOBILE_OPEN_UL_SUBMENU = "<ul class=\"submenu\">";
    private static final String YC_WEBSITE_MOBILE_CLOSE_UL = "</ul>";
    private static final String YC_WEBSITE_MOBILE_OPEN_LI = "<li>";
    private static final String YC_WEBSITE_MOBILE_CLOSE_LI = "</li>";

	/**
	 * Website mobile menu; note the parameter order is list first, request second, opposite to
	 * renderYcWebsiteMenu.
	 */
	public static String renderYcWebsiteMobileMenu(List<MenuItem> menu, HttpServletRequest request){
		StringBuilder html = new StringBuilder();
		for(MenuItem item : menu){
			if(item.isSubMenu()){
				// The profile menu is not rendered on mobile
				if(!item.profileMenu()){
					html.append("<li")
						.append(YC_WEBSITE_MOBILE_CLASS_COLLAPSIBLE_ITEM)
						.append(">")
						.append("<a")
						.append(YC_WEBSITE_MOBILE_CLASS_HAS_SUBMENU)
						.append(">")
						.append(item.uiText()).append("</a>")
						.append(YC_WEBSITE_MOBILE_OPEN_UL_SUBMENU);
								for(MenuItem si: item.subMenu()){
									html.append(YC_WEBSITE_MOBILE_OPEN_LI)
										.append("<a ");
										if(si.coolToolImages())
											html.append(YC_WEBSITE_MOBILE_CLASS_TOOL_LINK)
											.append(" ");
										html.append("href=\"").append(si.targetURL()).append("\" ").append(si.newTab()).append(">");
										// The icon container is always opened here and closed
										// below, holding a logo, a sprite icon, both or nothing.
										html.append(YC_WEBSITE_MOBILE_ICON_CONTAINER_OPEN);
										if(si.coolToolImages())
											html.append("<img style=\"height:15px;\" src=\"").append(YC_WEBSITE_MOBILE_LOGO_PATH)
												.append(si.menuId()).append("1.svg\" ").append("alt=\"").append(si.uiText()).append("\">");
										if(si.widget())
											html.append("<svg>")
											.append("<use href=\"").append(TextUtil.getUrlPrefix(request)).append(YC_WEBSITE_MOBILE_SPRITE_PATH).append(si.menuId()).append("\"></use>")
											.append("</svg>");
										html.append(YC_WEBSITE_MOBILE_ICON_CONTAINER_CLOSE);
										// The two checks are complementary, so each child shows
										// exactly one of uiText or tagline; unlike desktop, widget
										// does not bring uiText back for cool tools.
										if(!si.coolToolImages())
											html.append(si.uiText());
										if(si.coolToolImages())
											html.append(si.coolToolsTagline());
									html.append("</a>")
									.append(YC_WEBSITE_MOBILE_CLOSE_LI);
								}
						html.append(YC_WEBSITE_MOBILE_CLOSE_UL)
						.append(YC_WEBSITE_MOBILE_CLOSE_LI);
				}
			}else{
				html.append("<li")
					.append(YC_WEBSITE_MOBILE_CLASS_ITEM)
					.append(" id=\"").append(item.menuId()).append("\">")
					.append("<a href=\"").append(item.targetURL()).append("\" ").append(item.newTab()).append(">")
						.append(item.uiText())
					.append("</a>")
				.append(YC_WEBSITE_MOBILE_CLOSE_LI);
			}
			
		}
		
		return html.toString();
	}
	
}

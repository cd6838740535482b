/*
 * Contract for menu entries: each supplies its label, id and display flags, and builds its
 * MenuItem from the current request.
 */
package com.renvalor.entity;

import javax.servlet.http.HttpServletRequest;

/**
 * A menu constant: builds its MenuItem for a request.
 */
public interface MenuItemType {
    String uiText();

    String menuId();

    boolean isModal();

    boolean profileMenu();

    boolean widget();

    boolean coolToolImages();

    MenuItem build(HttpServletRequest request);
}

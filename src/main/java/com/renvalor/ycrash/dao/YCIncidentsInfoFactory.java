/*
 * Same choice for incidents: each call returns a new YCIncidentsResidentDAO on enterprise
 * offerings, otherwise a YCIncidentsRemoteDAO.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.util.AppOffering;

public class YCIncidentsInfoFactory {

    public static YCIncidentsDAO getYCIncidentsDAO() {
        return AppOffering.isEnterprise() ? new YCIncidentsResidentDAO() : new YCIncidentsRemoteDAO();
    }
 }

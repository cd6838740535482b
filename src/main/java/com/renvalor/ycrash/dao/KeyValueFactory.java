/*
 * Chooses the key-value DAO on each call: a new resident DAO when AppOffering.isEnterprise()
 * holds, else a new remote one.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.util.AppOffering;

public class KeyValueFactory {

    public static KeyValueDAO getDAOInstance() {
        return AppOffering.isEnterprise() ? new KeyValueResidentDAO() : new KeyValueRemoteDAO();
    }
}

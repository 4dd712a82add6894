package com.evraren.mobile.sdk.data

import android.content.Context
import androidx.startup.AppInitializer

/**
 * Hands out the SDK instance that androidx.startup built through IloqInitializer; the first call
 * builds it when startup has not run yet.
 */
internal object IloqMobileApiProvider {

    @JvmStatic
    fun getInstance(context: Context): IloqMobileApiImpl {
        return AppInitializer.getInstance(context)
            .initializeComponent(IloqInitializer::class.java) as IloqMobileApiImpl
    }
}

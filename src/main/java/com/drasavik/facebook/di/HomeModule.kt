/*
 * Registers home-screen dependencies with Koin: a new HomeViewModel on each request, one shared
 * DownloadProgressListener.
 */
@file:JvmName("HomeModule")

package com.drasavik.facebook.di

import com.drasavik.facebook.ui.home.DownloadProgressListener
import com.drasavik.facebook.ui.home.HomeViewModel
import org.koin.dsl.module

val homeModule = module {
    factory { HomeViewModel(get(), get()) }
    single { DownloadProgressListener() }
}

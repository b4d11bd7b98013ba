/*
 * Builds the application's Koin dependency module from the AppModuleDeclaration block.
 */
package io.test.android.di

import org.koin.dsl.module

val appModule = module(moduleDeclaration = AppModuleDeclaration)

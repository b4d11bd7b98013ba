@file:JvmName("BugListViewModelKt")

package io.test.android.invitations.viewmodel

const val perPage = 25

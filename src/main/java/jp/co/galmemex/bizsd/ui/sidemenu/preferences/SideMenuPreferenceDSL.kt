/*
 * Inside a nested builder block, outer side-menu receivers are not implicitly reachable.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

@DslMarker
annotation class SideMenuPreferenceDSL

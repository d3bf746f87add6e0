/*
 * Describes navigation chrome: an optional title bar with submenus and an optional tab bar with
 * menu items, read from JSON keys named by SerializedName. Both nested classes replace data-class
 * equality with Any's versions, so two bars with identical contents are unequal.
 */
package com.mivoza.android.model

import com.google.gson.annotations.SerializedName

data class Navigation(
    @SerializedName("gnb")
    val gnb: TitleBar? = null,
    @SerializedName("tabBar")
    val tabBar: TabBar? = null
) {
    data class TitleBar(
        @SerializedName("show")
        val show: Boolean = true,
        @SerializedName("title")
        val title: String = "",
        @SerializedName("activeSubMenu")
        val activeSubMenu: String = "",
        @SerializedName("subMenuList")
        val subMenuList: Array<SubmenuInfo>? = null
    ) {
        // Instances are compared by identity, not by contents.
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        /**
         * The identity hash matches the identity-based equals above.
         */
        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    data class TabBar(
        @SerializedName("show")
        val show: Boolean = true,
        @SerializedName("activeMenu")
        val activeMenu: String = "home",
        @SerializedName("menuList")
        val menuList: Array<TabMenuInfo>? = null
    ) {
        // Instances are compared by identity, not by contents.
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }
}

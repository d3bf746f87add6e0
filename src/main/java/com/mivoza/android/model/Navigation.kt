package com.mivoza.android.model

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Either bar is null when not supplied; callers must handle both absent.
 */
data class Navigation(
    @JsonName("gnb")
    val gnb: TitleBar? = null,
    @JsonName("tabBar")
    val tabBar: TabBar? = null
) {
    data class TitleBar(
        @JsonName("show")
        val show: Boolean = true,
        @JsonName("title")
        val title: String = "",
        @JsonName("activeSubMenu")
        val activeSubMenu: String = "",
        @JsonName("subMenuList")
        val subMenuList: Array<SubmenuInfo>? = null
    ) {
        // Instances are compared by identity, not by contents.
        override fun equals(other: Any?): Boolean {
            // Two bars built from identical values are still unequal here.
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * When not supplied, the tab bar is shown and "home" is active.
     */
    data class TabBar(
        @JsonName("show")
        val show: Boolean = true,
        @JsonName("activeMenu")
        val activeMenu: String = "home",
        @JsonName("menuList")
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

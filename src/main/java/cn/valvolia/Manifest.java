/*
 * Holds one permission name as a string constant for code that refers to it.
 */
package cn.valvolia;

public final class Manifest {
    public static final class permission {
        public static final String ctp="getui.permission.GetuiService.cn.ctp";
    }
}

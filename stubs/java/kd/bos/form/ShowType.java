// Stand-in for the platform (see README): where a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, InContainer
}

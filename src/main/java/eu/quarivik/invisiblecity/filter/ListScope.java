/*
 * Names the two scopes, ALL and SAVED, that a list can use.
 */
package eu.quarivik.invisiblecity.filter;

public enum ListScope {
    ALL, SAVED
}

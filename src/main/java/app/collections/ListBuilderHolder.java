/*
 * Empty abstract subclass of ListBuilderBase that adds no members of its own.
 */
package app.collections;

abstract class ListBuilderHolder extends ListBuilderBase {
}

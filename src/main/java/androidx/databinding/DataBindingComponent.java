package androidx.databinding;

/**
 * The binding component type that the data-binding runtime refers to. The compiler writes it in a
 * build with data binding on; the app's bindings are kept by hand, so it is written here. No
 * binding adapter needs an instance, so it has no members.
 */
public interface DataBindingComponent {
}

package androidx.databinding;

/**
 * The component the binding compiler would generate from the app's instance binding adapters: the app has none.
 */
public interface DataBindingComponent {
}

// Stand-in for the Firebase SDK's injected Provider: hands out a value on request (no experiment service here)
package inject;

public interface Provider<T> {

    T get();
}

/*
 * Contract for any source of an i5.j_2 instance, which it returns from getDataSource.
 */
package app.providers;

public interface DataSourceProvider {

    i5.j_2 getDataSource();
}

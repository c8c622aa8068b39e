/*
 * Stateless class with only a public no-argument constructor and no members.
 */
package grocery.shopping.list.capitan.backend.rest.header;

public class Empty {
    public Empty() {
    }
}

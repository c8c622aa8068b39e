/*
 * Marker interface for groups; it declares no endpoints or members.
 */
package grocery.shopping.list.capitan.backend.rest.model;

public interface Groups {
}

/* Stand-in for the host platform: thrown when a query names an entity that has no schema. */
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EntityNotExistsException(String entity) {
        super("Entity " + entity + " does not exist.");
    }
}

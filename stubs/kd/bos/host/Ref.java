// Stands in for the host platform: a stored reference to a row of another entity (entity + id).
package kd.bos.host;

public record Ref(String entity, long id) {
}

package unnamed;

/**
 * Receives the progress of a resource list being loaded by ResourceManager,
 * and builds the resource types that the manager does not know itself.
 */
public interface ResourceListener {

    /**
     * Called with the id of the pool being filled; percent runs up to 100,
     * sent last. error is null unless the loading failed.
     */
    void onResourcesLoadingProgress(short poolId, short percent, String error);

    /**
     * Builds a resource of a type unknown to ResourceManager; the result is
     * stored under name in the pool poolId.
     */
    Object loadUnknownResource(short poolId, String name, String type, String path, String metadata);
}

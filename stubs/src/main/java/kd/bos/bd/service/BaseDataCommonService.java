// Stand-in for the host platform: reads the new-model mark held in MemoryDb.
package kd.bos.bd.service;

import kd.bos.stub.MemoryDb;

public class BaseDataCommonService {

    public static boolean isNewModel(String entityName) {
        return MemoryDb.isNewModel(entityName);
    }
}

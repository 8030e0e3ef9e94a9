/*
 * Server stand-in: not the platform's server. Implements the client's FileCompareParamService
 * (the compare parameters the compare view saves per pair of files); the logic is in Compares.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager.FileCompareParamService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FileCompareParamJson;

import java.util.List;

public class FileCompareParamServiceStub implements FileCompareParamService {

    private final State state;

    public FileCompareParamServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<FileCompareParamJson>> getFileCompareParams(int fileProofRecordId, int otherFileId, int paramType) {
        return state.compares.getParams(state, fileProofRecordId, otherFileId, paramType);
    }

    @Override
    public ClientResponse<String> saveFileCompareParams(int fileProofRecordId, int otherFileId, int pageNo, int otherPageNo,
            int paramType, boolean deleteOldParams, String paramsString) {
        return state.compares.saveParams(fileProofRecordId, otherFileId, pageNo, otherPageNo, paramType, deleteOldParams, paramsString);
    }
}

/*
 * Produces the compare report as an HTML file in the background and opens it in the browser. It
 * first runs a CompareReportModelTask inline on its own thread to build the template model,
 * relaying that task's message and progress. It then renders CompareReport.ftl with FreeMarker
 * into a temp file. If the options ask to save the report, the file is uploaded through the revise
 * service before it is opened.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.scene.paint.Color;

public class HtmlCompareReportTask extends Task<Void> {
    private final Configuration freemarkerConfiguration;
    private final CompareReportModelTask modelTask;
    private final CompareReportOptions options;
    private final List<PagePair> pagePairsToCompare;
    private final PageCompareType compareType;

    /**
     * Set once call has built it; null until then, and still readable through getModel after the
     * task ends.
     */
    private Map<String, Object> model;

    public HtmlCompareReportTask(CompareReportOptions options, Color diffColor,
                                 int fileProofRecordId, int otherFileId,
                                 String fileName, String newFileName,
                                 String newFileComponentName, String newFileProofVersion,
                                 String oldFileName, String oldFileComponentName,
                                 String oldFileProofVersion, List<PagePair> allPagePairs,
                                 PageCompareType compareType) {
        this.options = options;
        this.pagePairsToCompare = allPagePairs;
        this.compareType = compareType;
        modelTask = new CompareReportModelTask(options, diffColor, fileProofRecordId, otherFileId,
                fileName, newFileName, newFileComponentName, newFileProofVersion, oldFileName,
                oldFileComponentName, oldFileProofVersion, allPagePairs, compareType);

        // Templates load from the /template/ classpath folder; the rethrow handler makes any
        // template error escape call, so the task fails instead of finishing normally.
        freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_29);
        freemarkerConfiguration.setClassForTemplateLoading(this.getClass(), "/template/");
        freemarkerConfiguration.setDefaultEncoding("UTF-8");
        freemarkerConfiguration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        freemarkerConfiguration.setLogTemplateExceptions(false);
        freemarkerConfiguration.setWrapUncheckedExceptions(true);
        // With this off, a null loop variable counts as missing rather than resolving to a
        // same-named variable from an outer scope.
        freemarkerConfiguration.setFallbackOnNullLoopVariable(false);

    }

    @Override
    protected Void call() throws Exception {
        // modelTask is not started as its own task; its call() runs here directly, and these
        // listeners pass its status on to this task's properties.
        modelTask.messageProperty().addListener((observable, oldMsg, newMsg) -> updateMessage(newMsg));
        modelTask.progressProperty().addListener((observable, oldVal, newVal) ->
                updateProgress(newVal.doubleValue(), 1.0));

        model = modelTask.call();

        // Cancellation is only checked after the model is built; once rendering starts the task
        // runs to the end.
        if (isCancelled()) {
            return null;
        }

        updateMessage("正在生成报告...");
        File tempFileDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR);
        File tempFile = File.createTempFile("CP_", ".html", tempFileDir);
        // The writer is closed by try-with-resources before the upload below, so the uploaded file
        // holds the complete HTML.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
            Template template = freemarkerConfiguration.getTemplate("CompareReport.ftl");
            template.process(model, writer);
        }
        if (options.isSaveReport()) {
            // The record id comes from the first pair with a right page; with no right pages,
            // nothing is uploaded but the report still opens.
            Integer fileProofRecordId = pagePairsToCompare.stream()
                    .map(PagePair::getRightPage)
                    .filter(Objects::nonNull)
                    .map(p -> (FilePageJson) p)
                    .map(FilePageJson::getFileProofRecordId).findFirst()
                    .orElse(null);

            if (fileProofRecordId != null) {
                updateMessage("正在保存对比报告...");
                // A negative progress value marks the progress as indeterminate while the upload
                // runs.
                updateProgress(-1, 1);
                ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
                reviseService.uploadFileCompareReport(fileProofRecordId, compareType.getValue(), tempFile);
            }
        }

        // The file stays in the temp directory so the browser can load it from its file URL.
        Util.openUrlInBrowser(tempFile.toURI().toURL().toExternalForm());
        return null;
    }

    public Map<String, Object> getModel() {
        return model;
    }

}

package com.soldara.raven.service.document.generator;

import com.atlassian.jira.issue.search.SearchException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.PermissionException2;
import com.soldara.raven.exception.document.generator.ExportFailedException;
import com.soldara.raven.exception.document.generator.ExportLockedException;
import com.soldara.raven.exception.document.generator.ExportValidationException;
import com.soldara.raven.rest.internal.document.generator.beans.DialogRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.DocumentBean;
import com.soldara.raven.rest.internal.document.generator.beans.ExportDialogBean;
import com.soldara.raven.rest.internal.document.generator.beans.ExportRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProgressBean;
import java.io.IOException;
import java.util.List;
import javax.servlet.http.Cookie;

/**
 * Exports issues to documents with a template.
 */
@RavenComponent
public interface ExportService {
    /**
     * Runs the export and gives the finished document; the request cookies are passed along with
     * the request bean.
     */
    DocumentBean export(ExportRequestBean exportRequestBean, List<Cookie> cookies) throws ExportFailedException, PermissionException2, ExportLockedException, UnknownFormatException, ProcessException, SearchException, ExportValidationException, IOException, DocumentSaveException;

    /**
     * Gives a ProgressBean instead of a DocumentBean, and declares fewer checked exceptions than
     * export.
     */
    ProgressBean startExport(ExportRequestBean exportRequestBean, List<Cookie> cookies) throws PermissionException2, ExportFailedException, ExportValidationException;

    List<ExportDialogBean> getExportDialogs(DialogRequestBean dialogBeans) throws ExportValidationException, PermissionException2;
}

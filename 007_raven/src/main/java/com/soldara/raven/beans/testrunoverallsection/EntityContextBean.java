/*
 * Describes where an entity sits within a test run: the whole run (GLOBAL), a step (STEP), or an
 * embedded result (EMBEDDED), together with a translated title. Each static factory fills only the
 * identifiers its context uses and leaves the rest null, and the private constructor upper-cases
 * the context type and rejects null. JAXB maps the fields directly to XML elements and uses the
 * no-argument constructor when unmarshalling. After that, setters may change any field, including
 * contextType, which they store without upper-casing.
 */
package com.soldara.raven.beans.testrunoverallsection;

import com.soldara.raven.DoNotObfuscate;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "entityContext")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class EntityContextBean {

    /**
     * These are the values stored in contextType; isGlobal compares against GLOBAL exactly, so the
     * check is case-sensitive.
     */
    private static final String GLOBAL = "GLOBAL";
    private static final String STEP = "STEP";
    private static final String EMBEDDED = "EMBEDDED";

    /**
     * All identifiers are boxed Integers so that a context can leave unused ones null; a global
     * context, for example, has every identifier null.
     */
    @XmlElement(name = "iterationIndex")
    private Integer iterationIndex;

    @XmlElement(name = "iterationId")
    private Integer iterationId;

    @XmlElement(name = "resultRank")
    private Integer resultRank;

    @XmlElement(name = "stepIndex")
    private Integer stepIndex;

    @XmlElement(name = "stepResultId")
    private Integer stepResultId;

    @XmlElement(name = "contextType")
    private String contextType; //GLOBAL, STEP or EMBEDDED

    @XmlElement(name = "translatedTitle")
    private String translatedTitle;

    private EntityContextBean(@Nullable Integer iterationIndex, @Nullable Integer iterationId, @Nullable Integer resultRank, @Nullable Integer stepIndex, @Nullable Integer stepResultId, @Nullable String translatedTitle, @Nonnull String contextType) {
        Objects.requireNonNull(contextType);

        this.iterationIndex = iterationIndex;
        this.iterationId = iterationId;
        this.resultRank = resultRank;
        this.stepIndex = stepIndex;
        this.stepResultId = stepResultId;
        this.translatedTitle = translatedTitle;
        // Upper-casing means a type passed as "global" still satisfies isGlobal's exact
        // comparison. Null cannot reach this point because of the check above.
        this.contextType = StringUtils.upperCase(contextType);
    }

    /**
     * Needed by JAXB to unmarshal. Every field starts null, so isGlobal is false until contextType
     * is filled.
     */
    private EntityContextBean() {}

    public static EntityContextBean createGlobalContext(String translatedTitle) {
        return new EntityContextBean(null, null, null, null, null, translatedTitle, GLOBAL);
    }

    public static EntityContextBean createStepContext(int stepIndex, int stepResultId, String translatedTitle) {
        return new EntityContextBean(null, null, null, stepIndex, stepResultId, translatedTitle, STEP);
    }

    /**
     * An embedded context places itself by resultRank instead of stepIndex; both iteration fields
     * stay null.
     */
    public static EntityContextBean createEmbeddedContext(int resultRank, int stepResultId, String translatedTitle) {
        return new EntityContextBean(null, null, resultRank, null, stepResultId, translatedTitle, EMBEDDED);
    }

    /**
     * Overload for a step inside an iteration: it is the three-argument step factory plus
     * iterationIndex and iterationId.
     */
    public static EntityContextBean createStepContext(int iterationIndex, int iterationId, int stepIndex, int stepResultId, String translatedTitle) {
        return new EntityContextBean(iterationIndex, iterationId, null, stepIndex, stepResultId, translatedTitle, STEP);
    }

    public Integer getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(Integer iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public Integer getIterationId() {
        return iterationId;
    }

    public void setIterationId(Integer iterationId) {
        this.iterationId = iterationId;
    }

    public Integer getResultRank() {
        return resultRank;
    }

    public void setResultRank(Integer resultRank) {
        this.resultRank = resultRank;
    }

    public Integer getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(Integer stepIndex) {
        this.stepIndex = stepIndex;
    }

    public Integer getStepResultId() {
        return stepResultId;
    }

    public void setStepResultId(Integer stepResultId) {
        this.stepResultId = stepResultId;
    }

    public String getContextType() {
        return contextType;
    }

    /**
     * Stored exactly as given, unlike in the constructor, so a value such as "global" makes
     * isGlobal return false.
     */
    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    public boolean isGlobal() {
        return GLOBAL.equals(contextType);
    }

    public String getTranslatedTitle() {
        return translatedTitle;
    }

    public void setTranslatedTitle(String translatedTitle) {
        this.translatedTitle = translatedTitle;
    }
}

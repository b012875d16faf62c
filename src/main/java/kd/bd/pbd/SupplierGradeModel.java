/*
 * Plain holder for one past supplier grade: category, grade id, source bill number with its source
 * type, and from and to dates. The service's history query returns a list of these, and
 * propMapGradeModel reads them back by entryold_ field name.
 */
package kd.bd.pbd;

import java.util.Date;

/**
 * 供应商分级历史记录
 */
public class SupplierGradeModel {

    private Long categoryid;

    private String source;

    private Date dateto;

    /**
     * Start date of the grade; its accessors are spelled getDateform and setDateform.
     */
    private Date dateform;

    private Long evalGradeid;

    private String sourcetype;

    public Long getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(Long categoryid) {
        this.categoryid = categoryid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Date getDateto() {
        return dateto;
    }

    public void setDateto(Date dateto) {
        this.dateto = dateto;
    }

    public Date getDateform() {
        return dateform;
    }

    public void setDateform(Date dateform) {
        this.dateform = dateform;
    }

    public Long getEvalGradeid() {
        return evalGradeid;
    }

    public void setEvalGradeid(Long evalGradeid) {
        this.evalGradeid = evalGradeid;
    }

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }
}

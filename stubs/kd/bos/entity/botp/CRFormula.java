// Stand-in for the host platform's kd.bos.entity.botp.CRFormula: a formula stored as JSON
// ({"expression": ...}).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}

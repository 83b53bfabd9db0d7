/* Stand-in for the host platform: an operation run on a form. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}

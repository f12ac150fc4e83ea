/*
 * Holds an IR command as a type byte, a value byte and a private copy of its parameters, and
 * flattens them into type, value, then the parameters.
 */
package com.lo.struct;

public class IRCommand {

	private byte cmdtype;
	private byte cmdval;
	private byte[] param = null;

	public IRCommand(byte cmdtype, byte cmdval, byte[] param) {
		this.cmdtype = cmdtype;
		this.cmdval = cmdval;
		// A copy is taken, so later changes to the caller's array do not affect the command.
		this.param = new byte[param.length];
		System.arraycopy(param, 0, this.param, 0, this.param.length);
	}

	public byte[] getParam() {
		byte[] lb = new byte[getNparams()];
		byte[] b = { cmdtype };
		System.arraycopy(b, 0, lb, 0, 1);
		b[0] = cmdval;
		System.arraycopy(b, 0, lb, 1, 1);
		System.arraycopy(param, 0, lb, 2, param.length);
		return lb;
	}

	public int getNparams() {

		// Two bytes for type and value plus the parameters; for example, 5 parameter bytes give 7.
		return param.length + 2;
	}
}

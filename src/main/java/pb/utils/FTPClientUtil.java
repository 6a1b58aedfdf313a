/*
 * Adds helpers over Apache Commons Net's FTPClient. They connect and log in from one host string,
 * switch between passive and active mode, set ASCII transfers and upload a local file.
 */
package pb.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** An FTP client for uploading files. */
public class FTPClientUtil extends FTPClient {

	/**
	 * Connects to host ("host" or "host:port") and logs in.
	 *
	 * @return true when logged in
	 */
	public boolean connectAndLogin(String host, String password, String userName) throws IOException {
		// "host:2121" splits into the host and port 2121, while a bare host uses the default FTP
		// port; a non-numeric port throws NumberFormatException.
		String[] hostPort = host.split(":");
		if (hostPort.length > 1) {
			connect(hostPort[0], Integer.parseInt(hostPort[1]));
		} else {
			connect(host);
		}
		// login is attempted only when the connect reply was positive.
		return FTPReply.isPositiveCompletion(getReplyCode()) && login(userName, password);
	}

	public void setPassiveMode(boolean passive) {
		if (passive) {
			enterLocalPassiveMode();
		} else {
			enterLocalActiveMode();
		}
	}

	public boolean ascii() throws IOException {
		return setFileType(FTP.ASCII_FILE_TYPE);
	}

	public boolean uploadFile(String localFile, String remoteFile) throws IOException {
		InputStream in = new FileInputStream(localFile);
		try {
			return storeFile(remoteFile, in);
		} finally {
			in.close();
		}
	}
}

/*
 * Sends a JSON string over a plain TCP socket and returns the server's reply, read until the
 * server closes its side; main builds and sends a sample request.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SocketUtil {

	public SocketUtil() {
		super();
	}

	/**
	 * Returns the reply lines joined together, never null. On an unknown host or an I/O failure it
	 * prints the trace and returns whatever was read so far, possibly an empty string.
	 */
	public String sendContext(String ip,int port,String jsonstr) {
		Socket socket = null;
		InputStream is = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader br = null;
		OutputStream os = null;
		PrintWriter pw = null;
		String replyInfo = null;
		StringBuffer reBuf = new StringBuffer();
		try {
			// 1.创建客户端Socket，指定服务器地址和端口
			socket = new Socket(ip, port);
			// 2.获取输出流，向服务器端发送信息
			os = socket.getOutputStream();
			// 由Socket输出流构造PrintWriter对象
			pw = new PrintWriter(os);
			//3获取输入流，并读取服务器端的响应信息 
			is = socket.getInputStream();
			// The reader and the writer both use the platform default charset, so client and
			// server must agree on it.
			inputStreamReader = new InputStreamReader(is);
			//由Socket对象得到输入流，并构造相应的BufferedReader对象
			br = new BufferedReader(inputStreamReader);
			
			// 向服务器发送数据
			pw.write(jsonstr);
			// 清空缓存，pw需要手动清空缓存。
			pw.flush();
			//如果不关闭会一直处于等待状态
			socket.shutdownOutput(); 
			
			// 读取服务器的反馈，直到服务器关闭输出
			while((replyInfo = br.readLine())!= null){
				// readLine strips line endings, so a reply of several lines comes back joined
				// without separators.
				reBuf.append(replyInfo);
			}
			// 5.关闭资源
			br.close();
			is.close();
			pw.close();
			os.close();
			socket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reBuf.toString();
	}

	public static void main(String[] args) throws UnknownHostException, IOException {
			String ip = "192.168.13.110";
			int port = 5000;
			//map任务的参数转换
			Map socketMap = new HashMap();
			Map paramsMap = new HashMap();
			paramsMap.put("params", "{}");
			socketMap.put("method", "datamigrateToDB");
			// putAll copies "params" to the top level, so the JSON is a flat object with "method"
			// and "params", where "params" holds the string "{}".
			socketMap.putAll(paramsMap);
			String jsonstr = JSON.toJSONString(socketMap);
			SocketUtil socketUtil = new SocketUtil();
			String restr = socketUtil.sendContext(ip, port, jsonstr);
			System.out.println("接收服务器的数据信息："+restr);
	}

}

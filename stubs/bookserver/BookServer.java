package bookserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the book server: serves the plain-text books in a folder, each non-blank line one
 * section, as zBooksRead_V2 asks and reads them. Run: java stubs/bookserver/BookServer.java FOLDER PORT
 */
public class BookServer {
	public static HttpServer zStart(File folder,int port) throws IOException{
		final File root=folder.getCanonicalFile();
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost",port),0);
		server.createContext("/",exchange->{
			HashMap<String,String> query=new HashMap<String,String>();
			String raw=exchange.getRequestURI().getRawQuery();
			for(String pair:raw!=null?raw.split("&"):new String[0]){
				int eq=pair.indexOf('=');
				if(eq>0) query.put(pair.substring(0,eq),URLDecoder.decode(pair.substring(eq+1),"UTF-8"));
			}
			File book=new File(root,query.getOrDefault("path","")).getCanonicalFile();
			String err="";
			long version=0;
			ArrayList<String> sections=new ArrayList<String>();
			if(!book.toPath().startsWith(root.toPath())){
				err="no permission.";
			}else if(!book.isFile()){
				err="no file on server.";
			}else{
				byte [] content=Files.readAllBytes(book.toPath());
				CRC32 crc=new CRC32();
				crc.update(content);
				version=crc.getValue()+1;
				for(String line:new String(content,StandardCharsets.UTF_8).split("\n")){
					if(line.trim().length()>0) sections.add(line.trim());
				}
				if(sections.isEmpty()) err="no content.";
			}
			int start=Integer.parseInt(query.getOrDefault("start","0"));
			int end=Math.min(sections.size(),start+Integer.parseInt(query.getOrDefault("size","0")));
			StringBuilder reply=new StringBuilder(err).append('\n').append(version).append('\n')
					.append(sections.size()).append('\n').append(start).append('\n');
			for(int i=Math.max(start,0);i<end;i++) reply.append(sections.get(i)).append('\n');
			byte [] bytes=reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200,bytes.length);
			try(OutputStream out=exchange.getResponseBody()){
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
	public static void main(String[] args) throws IOException{
		zStart(new File(args[0]),Integer.parseInt(args[1]));
		System.out.println("BookServer: serving "+args[0]+" on http://localhost:"+args[1]+"/");
	}
}

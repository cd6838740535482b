/*
 * Encrypts or decrypts text with AES, using a key derived from a secret entry in a PKCS12 key
 * store. The input can be every plain file in a directory, a single file, or a literal string.
 * main validates the five arguments, and getPasswordFromKeyStore turns the store entry into a
 * Base64 secret. processFiles then routes the input either through readFile or straight to
 * encrypt/decrypt. Each encrypt or decrypt call runs setKey first, which rebuilds the static key
 * and secretKey fields, so those fields always hold the key from the most recent call. File
 * results are written to an "encrypted" or "decrypted" folder; string results are printed.
 */
package com.renvalor.ycrash.yccodec;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class YCCodec {

    /**
     * Used in both directions; encrypt Base64-encodes its ciphertext, so decrypt expects Base64
     * input.
     */
    public static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    public static final String AES = "AES";
    /**
     * Written only by setKey and read by encrypt/decrypt immediately afterwards.
     */
    private static SecretKeySpec secretKey;
    private static byte[] key;
    public static final String ENCODE_ARG = "-encode";
    public static final String DECODE_ARG = "-decode";
    private static final String HELP_ARG = "help";
    private static final String ENCRYPTED_FOLDER = "encrypted";
    private static final String DECRYPTED_FOLDER = "decrypted";


    /**
     * Expected order is codec type, key store path, key store password, alias, then the input. Any
     * argument after the fifth is ignored.
     */
    public static void main(String[] args){
        try{
            // Check if the arguments are provided
            if (args == null || args.length == 0) {
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }
            // Checked before the length test so that a lone "help" argument still prints the usage
            // text.
            if (args[0].equalsIgnoreCase(HELP_ARG)){
                System.out.println(getUsageStatement());
                return;
            }
            if(args.length < 5){
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }

            // Rejecting the operation here happens before the key store is opened, so a bad flag
            // never touches the store file.
            if (!(args[0].equalsIgnoreCase(ENCODE_ARG) || args[0].equalsIgnoreCase(DECODE_ARG))){
                System.out.println("\nError: Unsupported operation. Please specify '-encode' or '-decode' as the first argument.");
                System.out.println(getUsageStatement());
                return;
            }

            // Main process starts here
            String decryptedPassword = getPasswordFromKeyStore(args); // This step decrypts the password.
            processFiles(args,decryptedPassword); // The decrypted password will be used for encryption or decryption.
        }
        catch (IllegalStateException e){
            // Only an IllegalStateException has its message shown; every other failure is reported
            // with just the operation name.
            System.out.println("\nError: " + e.getMessage());
        }
        catch (Exception e){
            String type = args[0].contains(ENCODE_ARG) ? ENCODE_ARG : DECODE_ARG;
            System.out.println("\nError: Failed to " + type + " the files.");
        }
    }

    /*
        This function will read the keystore and provide decrypted password.
     */
    public static String getPasswordFromKeyStore(String[] args) throws Exception{
        // The same store password unlocks both the store and the alias entry. The entry must be a
        // SecretKey, and its raw encoded bytes, Base64-encoded, become the secret that setKey
        // later hashes. The same store and alias therefore always yield the same AES key.
        try{
            String keystorePath = args[1];
            String keystorePassword = args[2];
            String keyStoreAlias = args[3];
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(keystorePath)) {
                ks.load(fis, keystorePassword.toCharArray());
            }
            // getKey returns null for an unknown alias, so getEncoded then throws a
            // NullPointerException, and that case is reported as an invalid password.
            SecretKey secretKey = (SecretKey) ks.getKey(keyStoreAlias, keystorePassword.toCharArray());
            return Base64.getEncoder().encodeToString(secretKey.getEncoded());
        }
        catch (FileNotFoundException fe){
            System.out.println("\nError: Unable to access the file. Please verify the key store file path and credentials.");
            // Every failure in this method prints a message and exits the JVM with status 0
            // instead of throwing to main.
            System.exit(0);
        }
        catch (NullPointerException ne){
            System.out.println("\nError: Invalid Password. Please verify the credentials.");
            System.exit(0);
        }
        catch (Exception e){
            System.out.println("\nError:" + e.getMessage());
            System.exit(0);
        }
        return null;
    }

    /*
        This function will handle the encryption/decryption operations.
     */
    private static void processFiles(String[] args, String password){
        // args[0] was already checked to be one of the two flags, so anything other than -encode
        // means decode.
        boolean isEncrypt = args[0].equalsIgnoreCase(YCCodec.ENCODE_ARG);
        String inputFile = args[4];
        String type = isEncrypt ? ENCRYPTED_FOLDER : DECRYPTED_FOLDER;
        String configType = isEncrypt ? "encrypt" : "decrypt";
        try{
            // Rejects an empty input argument before it is treated as a path or as a string.
            if (!(isValid(inputFile))) {
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }
            File file = new File(inputFile);
            if (file.isDirectory()){
                // If the input is a directory, we need to traverse through all the files and encrypt/decrypt the each file.

                String newDirPath = inputFile + File.separator + type;
                // The output folder is created inside the input directory before listing, so
                // listFiles returns it too; it is then skipped by the directory check. If the
                // directory is otherwise empty, the early return leaves the new folder in place.
                createFolder(newDirPath);
                File[] listOfFiles = file.listFiles();
                if (listOfFiles == null || listOfFiles.length == 0) {
                    System.out.println("INFO: Input directory " + inputFile + " is empty");
                    return;
                }

                for (File fileInDir : listOfFiles) {
                    // Subdirectories are not descended into, and zip files are passed over
                    // untouched.
                    if (fileInDir.isDirectory() || fileInDir.getName().endsWith(".zip"))
                        continue;
                    String name = fileInDir.getName();
                    // A separate try for each file lets one failing file be reported while the
                    // loop continues with the rest.
                    try {
                        String processedContent = readFile(fileInDir, name, isEncrypt, password);
                        // readFile returns null after printing its own error (short read or cipher
                        // failure), and nothing is written for that file.
                        if (!isValid(processedContent)) {
                            continue;
                        }
                        // The output keeps the input file name and overwrites any earlier result
                        // with the same name.
                        String outputFilePath = newDirPath + File.separator + name;
                        // Output is written as UTF-8; encrypted output is Base64 text.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath), StandardCharsets.UTF_8));
                        writer.write(processedContent);
                        writer.close();
                        System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " file(s) are saved successfully to " + outputFilePath);
                    } catch (Exception ex) {
                        System.out.println("\nError: Failed to process the file while " + configType + ": " + name);
                    }
                }
            }
            else if (file.isFile()) {
                // If the input is a file, we need to encrypt/decrypt the contents of the file.

                if (file.getName().endsWith(".zip")){
                    System.out.println("\nSorry ! we are not supporting the zip file");
                    return;
                }

                String processedContent = readFile(file, file.getName(), isEncrypt, password);
                if (!isValid(processedContent)) {
                    return;
                }
                String parentDir = file.getParent();
                // Adds a separator only when one is missing. For example, parent "/opt/config"
                // becomes "/opt/config/" and outputDir becomes "/opt/config/encrypted", while a
                // parent such as "/" is not doubled.
                if(parentDir != null && !parentDir.endsWith(File.separator)){
                    parentDir += File.separator;
                }
                String outputDir = parentDir + type;
                createFolder(outputDir);
                String outputFilePath = outputDir  + File.separator + file.getName();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath), StandardCharsets.UTF_8));
                writer.write(processedContent);
                writer.close();
                System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " file(s) saved successfully to " + outputFilePath);
            }
            else if (isValid(inputFile)){
                // If the input is a string, we need to encrypt/decrypt the string.
                String processedResult = isEncrypt ? encrypt(inputFile, password) : decrypt(inputFile,password);
                // Input that is neither an existing directory nor an existing file is treated as
                // literal text, so a path that does not exist gets encrypted as a string. encrypt
                // and decrypt return null after printing their own error.
                if (processedResult == null){
                    System.out.println("\nError: Processing failed while " + configType + " for the file " + inputFile);
                }
                else{
                    System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " string: " + processedResult);
                }
            }
            else {
                System.out.println("\nString is empty , Please pass the string");
            }
        }
        catch (Exception ex) {
            System.out.println("\nError: Failed to process.");
        }
    }

    /*
        This method accepts file and isEncrypt variable.
        If isEncrypt flag is true, it will encrypt the contents of the file.
        else, it will decrypt the contents.
     */
    private static String readFile(File fileInDir, String name, Boolean isEncrypt, String password) throws FileNotFoundException, IOException {
        // Reads the whole file into an array sized from File.length with a single read call. If
        // fewer bytes come back than the length, the method reports it and returns null rather
        // than processing partial content. The bytes are decoded as UTF-8 before the cipher runs.
        FileInputStream fileInputStream = new FileInputStream(fileInDir);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        byte[] fileContent = new byte[(int) fileInDir.length()];
        int bytesRead = bufferedInputStream.read(fileContent);
        bufferedInputStream.close();

        if (bytesRead != fileContent.length) {
            System.out.println("\nError: Could not read the entire file: " + name);
            return null;
        }

        String fileAsString = new String(fileContent, StandardCharsets.UTF_8);
        String processedContent = isEncrypt ? encrypt(fileAsString, password) : decrypt(fileAsString,password);
        return processedContent;
    }

    /*
        Returns the string that describes the use of the program from the command line.
     */
    private static String getUsageStatement() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nUsage: java -jar yc-codec.jar <codec_type> <keystore_path> <keystore_password> <keystore_alias> <configuration_folderpath/string> \n\n");
        sb.append("codec_type: Use -encode to encrypt and -decode to decrypt \n");
        sb.append("keystore_path: Path to your Java KeyStore (.jks file) \n");
        sb.append("keystore_password: The password for your KeyStore \n");
        sb.append("keystore_alias: The alias under which your password is stored \n");
        sb.append("configuration_folderpath/string: If you want to encrypt/decrypt configuration files, pass the directory path containing these files. If you only want to encrypt/decrypt a single string, pass the string directly \n\n");
        sb.append("For example: java -jar yc-codec.jar -encode /opt/java/keystore.jks mykeystorepassword mykeystorealias /opt/config/");
        return sb.toString();
    }

    /*
        This method used to set the one-to-one mapping key with user provided secret key.
     */
    public static void setKey(String myKey){
        // Hashes the UTF-8 bytes of the secret with SHA-1, which gives 20 bytes, and keeps the
        // first 16 as a 128-bit AES key, so the same secret always gives the same key. If this
        // fails, the fields keep their previous values.
        try{
            key = myKey.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, YCCodec.AES);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException ne){
            System.out.println("\nError: Failed to set the key: " + ne.getMessage());
        }
    }

    /**
     * Rebuilds the key from the secret on every call. PKCS5 padding rounds the ciphertext up to a
     * multiple of 16 bytes: 5 bytes of text become 16 bytes of ciphertext, which is 24 Base64
     * characters. Any failure is printed and null is returned.
     */
    public static String encrypt(String strToEncrypt , String secret){
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        }
        catch (Exception e) {
            System.out.println("\nError: Failed to encrypt the text: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts, strips the padding and decodes the result as
     * UTF-8. Invalid Base64 or a padding failure is caught and yields null.
     */
    public static String decrypt(String strToDecrypt, String secret)
    {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), java.nio.charset.StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            System.out.println("\nError: Failed to decrypt the text: " + e.getMessage());
        }
        return null;
    }

    /**
     * createDirectories also creates missing parents. A failure here is only printed, so the later
     * FileOutputStream fails and is handled by the caller's catch.
     */
    private static void createFolder(String newDirPath) {
        try {
            Path path = Paths.get(newDirPath);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            System.out.println("\nError: Could not create the directory: " + newDirPath);
        }
    }

    /**
     * Only null and the empty string count as invalid; a whitespace-only string passes.
     */
    public static boolean isValid(String str) {
        return (str == null || str.length() == 0) ? Boolean.FALSE : Boolean.TRUE;
    }

}

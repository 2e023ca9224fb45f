<?php
// Stand-in for the pharmacy's order server, which can't be had here (see README), written from
// MainActivity's SavePrescriptionTask. It takes the multipart form; when every field is there and
// the uploaded photo is not empty, it stores the photo under its file_name and appends the order's
// fields as one tab-separated line to orders.txt, both in the folder that ORDERS_DIR names, and
// answers 1. Else it stores nothing and answers 0.
$dir = getenv('ORDERS_DIR');
$order = [];
foreach (['first_name', 'last_name', 'phone', 'email', 'address', 'pickup', 'file_name'] as $field) {
    if (!isset($_POST[$field]) || trim($_POST[$field]) === '') {
        exit('0');
    }
    $order[] = str_replace(["\t", "\r", "\n"], ' ', $_POST[$field]);
}
$file = $_FILES['file'] ?? null;
if (!$dir || !$file || $file['error'] !== UPLOAD_ERR_OK || $file['size'] === 0
        || !move_uploaded_file($file['tmp_name'], $dir . '/' . basename($_POST['file_name']))) {
    exit('0');
}
file_put_contents($dir . '/orders.txt', implode("\t", $order) . "\n", FILE_APPEND | LOCK_EX);
echo '1';
